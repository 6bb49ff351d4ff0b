// Stand-in for the host platform: a set of rows
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    DataSet filter(String expression);

    DataSet filter(String expression, java.util.Map<String, Object> params);

    DataSet where(String expression);

    DataSet orderBy(String[] fields);

    DataSet select(String... fields);

    DataSet copy();

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet join(DataSet other);

    RowMeta getRowMeta();

    boolean isEmpty();
}

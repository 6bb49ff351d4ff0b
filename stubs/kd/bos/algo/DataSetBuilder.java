// Stand-in for the host platform: collects rows into a data set held in memory
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            row.put(names[i], i < values.length ? values[i] : null);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new host.RowSet(Arrays.asList(rowMeta.getFieldNames()), rows);
    }
}

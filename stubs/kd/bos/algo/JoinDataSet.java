// Stand-in for the host platform: a join of two data sets
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String left, String right);

    JoinDataSet select(String[] left, String[] right);

    JoinDataSet select(String... fields);

    DataSet finish();
}

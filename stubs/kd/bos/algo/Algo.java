// Stand-in for the host platform: the in-memory algorithm engine that builds data sets
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}

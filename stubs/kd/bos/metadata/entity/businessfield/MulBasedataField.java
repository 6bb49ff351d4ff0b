// Stand-in for the host platform: design metadata of a multi-select base data field
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField {
    private String id;
    private String key;
    private String baseEntityId;
    private boolean openFuzzyQuery = true;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOpenFuzzyQuery(boolean openFuzzyQuery) {
        this.openFuzzyQuery = openFuzzyQuery;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}

// Stand-in for the host platform: a base data field of a history-model entity; selData says how a version is chosen
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.EntityItem;

public class HisModelBasedataField extends EntityItem<Object> {
    private String selData;

    public String getSelData() {
        return selData;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }
}

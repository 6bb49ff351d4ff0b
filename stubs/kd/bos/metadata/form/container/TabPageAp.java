// Stand-in for the host platform: the metadata of a tab page
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {
    private String key;
    private LocaleString name;
    private String backColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}

// Stand-in for the host platform: a resource text given by text, key and bundle.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}

// Stand-in for the host platform: resource strings (the text given is the text shown)
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text; with arguments, formatted with them. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}

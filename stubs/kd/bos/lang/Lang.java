// Stand-in for the host platform: the language of the current request.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    private static Lang current = zh_CN;

    public static Lang get() {
        return current;
    }

    public static void set(Lang lang) {
        current = lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}

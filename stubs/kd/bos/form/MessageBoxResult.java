// Stand-in for the host platform: the button the user chose (OK reports Yes).
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Cancel(2), No(7), Yes(6), OK(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

// Stand-in for the host platform: design metadata of a margin
package kd.bos.metadata.form;

public class Margin {
    private String right;

    public void setRight(String right) {
        this.right = right;
    }

    public String getRight() {
        return right;
    }
}

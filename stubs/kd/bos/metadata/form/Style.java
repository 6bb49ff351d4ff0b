// Stand-in for the host platform: design metadata of a style
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Margin getMargin() {
        return margin;
    }
}

// Stand-in for the host platform: a text field
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    public VarcharProp() {
        super("text");
    }
}

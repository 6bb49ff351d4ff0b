// Stand-in for the host platform: an organisation field; its org function limits the organisations offered
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public OrgProp(String name, String orgFunc) {
        super(name, "bos_org");
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}

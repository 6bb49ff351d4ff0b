// Stand-in for the host platform: HR organisation helpers; the HR root org is the bos_org row without a parent
package kd.hr.hbp.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class OrgServiceUtil {
    public static long getHRRootOrgId() {
        List<DynamicObject> roots = host.Store.select("bos_org", new QFilter[] {new QFilter("parent", "is null", null)}, "id");
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }
}

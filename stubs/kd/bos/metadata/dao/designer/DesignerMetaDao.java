// Stand-in for the host platform: the form designs (rows of bos_formmeta: id, name, number, modeltype,
// basedatafield = the design id of the entity the form is bound to)
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DesignerMetaDao {
    public DynamicObject[] getFormDesignMeta(String selectFields, QFilter[] filters) {
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("bos_formmeta")
                .queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }
}

// Stand-in for the host platform: the use scope of base data. An organisation may use the rows it
// created and the rows shared with all ("ctrlstrategy" 5).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}

// Stand-in for the host platform: base data visibility: rows created by the given organisations, or an
// organisation may use the rows it created and the rows shared with all ("ctrlstrategy" 5).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return orgIds == null || orgIds.isEmpty() ? null : new QFilter("createorg.id", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}

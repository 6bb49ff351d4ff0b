// Stand-in for the host platform: base data visibility; rows created by the given organisations
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return orgIds == null || orgIds.isEmpty() ? null : new QFilter("createorg.id", "in", orgIds);
    }
}

// Stand-in for the host platform: the HR framework: filter builders
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {
    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }
}

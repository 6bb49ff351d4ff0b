// Stand-in for the host platform: the HR framework: base of base data list plug-ins
package kd.hr.hbp.formplugin.web.template;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRBasedataList extends HRDataBaseList {
}

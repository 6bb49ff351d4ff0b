// Stand-in for the host platform: the HR framework's base of grouped base data lists
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class HRBDGroupList extends StandardTreeListPlugin {
}

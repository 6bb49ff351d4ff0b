/*
 * List plugin that shows the role number and name from perm_role instead of the list's own values.
 * beforePackageData loads those fields for the current page's ids into roleMap. packageData then
 * overwrites the number and name cells row by row from that map.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 角色列表：编码和名称取自 perm_role
 */
public final class HRCSRoleListPlugin extends HRDataBaseList {

	/**
	 * The static helper is shared by all instances, while roleMap belongs to each plugin instance.
	 */
	private static final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
	private final Map<String, Map<String, String>> roleMap = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);

		// Only ids on the current page are queried, one query per packaged page.
		List<String> roleIds = evt.getPageData().stream().map(data -> data.getString("id")).collect(Collectors.toList());
		DynamicObjectCollection roleCol = roleHelper.queryOriginalCollection("id, number, name",
				new QFilter[]{new QFilter("id", "in", roleIds)});
		// Cleared so entries from an earlier page cannot fill cells on this one.
		this.roleMap.clear();
		for (DynamicObject roleDy : roleCol) {
			Map<String, String> nameNumMap = Maps.newHashMapWithExpectedSize(2);
			nameNumMap.put("name", roleDy.getString("name"));
			nameNumMap.put("number", roleDy.getString("number"));
			this.roleMap.put(roleDy.getString("id"), nameNumMap);
		}
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
		if ("number".equals(evt.getColKey())) {
			String roleId = evt.getRowData().getString("id");
			Map<String, String> nameNumMap = this.roleMap.get(roleId);
			// Rows whose id has no perm_role record keep the list's default formatted value.
			if (nameNumMap != null) {
				evt.setFormatValue(nameNumMap.get("number"));
			}
		} else if ("name".equals(evt.getColKey())) {
			String roleId = evt.getRowData().getString("id");
			Map<String, String> nameNumMap = this.roleMap.get(roleId);
			if (nameNumMap != null) {
				evt.setFormatValue(nameNumMap.get("name"));
			}
		}
    }

}

/*
 * List page for coordination application configurations, which a custom parameter can narrow to
 * one business object. It screens the rows of an enable operation so that each pair of creating
 * organisation and business object ends with at most one enabled configuration. Rows already
 * enabled, rows whose pair is already enabled in the database, and all but one selected row per
 * pair are dropped from the selection, each with a message. The operation is cancelled when no row
 * is left.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.coordination.CorrdAppService;

/**
 * 协作应用配置列表页面
 */
public final class CoordAppList extends HRDataBaseList {

	@Override
	public void setFilter(final SetFilterEvent setFilterEvent) {
		final String bizObjectType = (String) this.getView().getFormShowParameter().getCustomParam("coordbizobject");
		if (!StringUtils.isEmpty(bizObjectType)) {
			// Matches on the business object number passed by the opening page; without that
			// parameter no filter is added here.
			setFilterEvent.getQFilters().add(new QFilter("coordbizobject.number", "=", bizObjectType));
			super.setFilter(setFilterEvent);
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final AbstractOperate op = (AbstractOperate) args.getSource();
		final String operateKey = op.getOperateKey();
		// 启用时判断协作应用配置唯一的业务场景+创建组织是否生效
		if (HRStringUtils.equals(operateKey, "enable")) {
			final ListSelectedRowCollection selectedRows = this.getSelectedRows();
			if (selectedRows.size() > 0) {
				List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
				// Loads the selected configurations that are not enabled; every selected row
				// missing from this result counts as already enabled.
				DynamicObjectCollection disEnableAppCfgDys = CorrdAppService.query(new QFilter[] { new QFilter("id", "in", ids), new QFilter("enable", "!=", "1") });
				// For example, 5 rows selected with 2 already enabled gives 5 - 3 = 2.
				int enabledSize = selectedRows.size() - disEnableAppCfgDys.size();
				List<String> finalMsg = new ArrayList<>(10);
				// 判断行数，剔除已启用数据
				if (enabledSize > 0) {
					// Keeps only the rows that are not enabled in the selection that the operation
					// then processes.
					List<Long> disEnableIds = disEnableAppCfgDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
					this.getSelectedRows().removeIf(row -> !disEnableIds.contains((Long) row.getPrimaryKeyValue()));
					// 提示已经是启用数据
					finalMsg.add(ResManager.loadKDString("数据已为启用状态。", "CoordAppList_1", "hrmp-hrcs-formplugin"));
				}
				if (disEnableAppCfgDys.size() > 0) {
					Map<String, List<DynamicObject>> orgIdAndObjIdMap = new HashMap<>(disEnableAppCfgDys.size());
					List<QFilter> qFilters = new ArrayList<>(disEnableAppCfgDys.size());
					for (DynamicObject appCfgDy : disEnableAppCfgDys) {
						long orgId = appCfgDy.getLong("org.id");
						long objId = appCfgDy.getLong("coordbizobject.id");
						// Each row gets one filter for an enabled configuration with the same org
						// and business object. Rows are grouped under the key orgId_objId, for
						// example 100_200, so database hits can be mapped back to them.
						qFilters.add(genQFilter(orgId, objId));
						List<DynamicObject> groupDys = orgIdAndObjIdMap.getOrDefault(orgId + "_" + objId, new ArrayList<>());
						groupDys.add(appCfgDy);
						orgIdAndObjIdMap.put(orgId + "_" + objId, groupDys);
					}
					// The per-row filters are joined with or, so a single query finds every
					// enabled configuration that clashes with any selected row.
					QFilter qFilter = qFilters.get(0);
					if (qFilters.size() > 1) {
						for (int i = 1; i < qFilters.size(); i++) {
							qFilter = qFilter.or(qFilters.get(i));
						}
					}
					DynamicObjectCollection existAppCfgDys = CorrdAppService.query(new QFilter[] { qFilter });
					// 与库中重复的报错
					if (existAppCfgDys.size() > 0) {
						for (DynamicObject existAppCfgDy : existAppCfgDys) {
							long orgId = existAppCfgDy.getLong("org.id");
							long objId = existAppCfgDy.getLong("coordbizobject.id");
							// Every selected row in the clashing group is dropped, since its pair
							// already has an enabled configuration.
							List<Long> removeIds = orgIdAndObjIdMap.get(orgId + "_" + objId).stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
							this.getSelectedRows().removeIf(row -> removeIds.contains((Long) row.getPrimaryKeyValue()));
							String orgName = existAppCfgDy.getString("org.name");
							String objName = existAppCfgDy.getString("coordbizobject.name");
							finalMsg.add(String.format(ResManager.loadKDString("创建组织【%1s】只能有一条可用的【%2s】协作应用配置，当前创建组织已存在可用的数据。", "CoordAppList_2", "hrmp-hrcs-formplugin"), orgName, objName));
						}
					}
					// 与选中的重复过滤
					for (List<DynamicObject> removeDys : orgIdAndObjIdMap.values()) {
						// Among selected rows sharing a pair, the first in query order is kept;
						// taking it out of the list first leaves only the rows to drop.
						if (removeDys.size() > 1) {
							removeDys.remove(0);
							List<Long> removeIds = removeDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
							this.getSelectedRows().removeIf(row -> removeIds.contains((Long) row.getPrimaryKeyValue()));
							String orgName = removeDys.get(0).getString("org.name");
							String objName = removeDys.get(0).getString("coordbizobject.name");
							finalMsg.add(String.format(ResManager.loadKDString("创建组织【%1s】只能有一条可用的【%2s】协作应用配置，当前创建组织已存在可用的数据。", "CoordAppList_2", "hrmp-hrcs-formplugin"), orgName, objName));
						}
					}
				}
				if (!CollectionUtils.isEmpty(finalMsg)) {
					op.getOption().setVariableValue("isshowmessage", "false");
					// With several ids, a dialog lists every message and counts what is left: 5
					// selected and 3 remaining reads 5 total, 3 succeeded, 2 failed. A single id
					// shows only the first message.
					if (ids.size()>1) {
						int count = this.getSelectedRows().size();
						String msg = String.format(ResManager.loadKDString("共%1s条单据，启用成功%2s条，失败%3s条", "CoordAppList_3", "hrmp-hrcs-formplugin"),ids.size(),count,(ids.size()-count));
						this.getView().showConfirm(msg, String.join("\r\n", finalMsg), MessageBoxOptions.OK, null, null);
					}else {
						this.getView().showErrorNotification(finalMsg.get(0));
					}
				}
				// Nothing is left to enable, so the operation is cancelled.
				if (this.getSelectedRows().size()==0) {
					args.setCancel(true);
					return;
				}
			}
		}
	}

	private QFilter genQFilter(long orgId, long objId) {
		// Matches enabled configurations, with enable equal to "1", for one org and business
		// object.
		return new QFilter("org", "=", orgId).and(new QFilter("coordbizobject", "=", objId)).and(new QFilter("enable", "=", "1"));
	}
}

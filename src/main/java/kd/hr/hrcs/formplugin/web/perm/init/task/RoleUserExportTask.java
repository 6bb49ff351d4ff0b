/*
 * Background job that exports the permissions of users who are members of chosen roles. Extension
 * plugins implementing IExportRolePermCusExtPlugin may supply extra member filters, which are
 * combined with a role-id filter. The matching members are loaded through PermHelper and written
 * to the same four-sheet user permission workbook the permission-file export uses. The resulting
 * download URL is returned through the task's custom data.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.AttachmentUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;
import kd.sdk.hr.hbp.business.extpoint.permission.role.BuildRoleMemberFilterEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IExportRolePermCusExtPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

/***
 * @description 角色用户列表导出任务
 * @description 根据选择的角色id以及扩展插件提供的过滤条件解析出对应该获取的用户；
 * 再根据用户、角色id去导出对应的用户角色相关权限信息
 *
 */

public class RoleUserExportTask extends AbstractPermTask {

	@Override
	public void doExecute(RequestContext requestContext, Map<String, Object> map, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
		try {
			// roleIds must be present as a JSONArray. Only IOException is wrapped into
			// KDBizException here, so a missing entry or any runtime failure propagates unchanged.
			JSONArray roleIds = (JSONArray) map.get("roleIds");
			String clientFullContextPath = (String) map.get("clientFullContextPathFromContext");
			if (HRStringUtils.isNotEmpty(clientFullContextPath)) {
				requestContext.setClientFullContextPath(clientFullContextPath);
			}
			downloadTemplate(feedbackProgress, roleIds.toArray());
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 往前台打包缓存文件信息
	 *
	 * @param feedbackProgress
	 *            feedbackProgress
	 * @param roleIds
	 *            roleIds
	 * @throws IOException
	 *             IOException
	 */
	private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] roleIds) throws IOException {
		// callReplace yields the list of filters returned by the plugins registered under this
		// key. Each plugin is handed the single shared eventArgs in beforeBuildRoleMemberFilter
		// and returns its current filter, so a plugin can see whatever an earlier one set.
		HRPluginProxy<IExportRolePermCusExtPlugin> proxy = new HRPluginProxy<>(null, IExportRolePermCusExtPlugin.class, "kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask#downloadTemplate", null);
		BuildRoleMemberFilterEventArgs eventArgs = new BuildRoleMemberFilterEventArgs();
		List<QFilter> qFilters = proxy.callReplace(given -> {
			given.beforeBuildRoleMemberFilter(eventArgs);
			return eventArgs.getFilter();
		});
		// Drops null or empty entries, so a plugin that leaves no filter adds nothing to the
		// query.
		qFilters.removeIf(ObjectUtils::isEmpty);
		QFilter roleFilter = new QFilter("role.id", "in", roleIds);
		QFilter[] finalFilterArr;
		// For example, one plugin filter left gives [pluginFilter, roleFilter], and none left
		// gives only [roleFilter]. Either way the role restriction is always applied and comes
		// last.
		if(CollectionUtils.isNotEmpty(qFilters)){
			qFilters.add(roleFilter);
			finalFilterArr = qFilters.toArray(new QFilter[0]);
		}else{
			finalFilterArr = new QFilter[]{roleFilter};
		}
		// Both the raw role ids and the combined filter array are passed on; the role ids are also
		// part of that array through roleFilter.
		List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByRoleIds(feedbackProgress, roleIds, finalFilterArr);
		TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
		String prefix = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin", new Object[0]);
		// The name is the same localized prefix plus an underscore and the yyyyMMdd date, so both
		// exports name their files alike.
		String excelUrl = writer.writeFile(prefix + '_' + HRDateTimeUtils.format(new Date(), DATE_PATTERN));
		// Same URL chain as the permission-file export: a full URL, then genDisposableUrl for form
		// hrcs_rolequery, sent back under exportUrl.
		String fullUrl = AttachmentUtil.genFullUrl(excelUrl);
		String disposableUrl = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_rolequery", "3728=2A7G7T2");
		HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
		result.put("exportUrl", disposableUrl);
		this.feedbackCustomdata(result);
	}
}

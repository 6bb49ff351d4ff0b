/*
 * Lets a user assign one role to a batch of permission files, with a validity window on each row.
 * On open, beforeBindData reads the custom params isforbidden, roleId and permFileIds. It fills
 * the role labels, handles the member-assign lock, caches the role's data permissions in the page
 * cache, and builds one entry row per permission file. The batchsetvalid toolbar item opens a
 * modal dialog, and closedCallBack copies the returned start and end dates onto every row. On
 * save, beforeDoOperation turns the rows into role-assign parameters and passes them as JSON in
 * the operation option.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

/**
 * @Description 批量为所有成员一次性设置相同的有效期模板
 */
public final class BatchSetValidityEditPlugin extends HRDynamicFormBasePlugin {

	private static final Log LOG = LogFactory.getLog(BatchSetValidityEditPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The role number label is clickable so it can open the role's own page, and toolbar item
		// clicks are routed to beforeItemClick.
		super.addClickListeners("lblnumber");
		Toolbar buToolBar = getControl("advcontoolbarap");
		buToolBar.addItemClickListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		// The form always opens in edit status; beforeBindData may switch it to VIEW afterwards.
		args.getFormShowParameter().setStatus(OperationStatus.EDIT);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		// Opens hrcs_modifyrole in a new main tab with the roleId param, captioned with the role
		// name queried from perm_role.
		if ("lblnumber".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("hrcs_modifyrole");
			Map<String, Object> params = new HashMap<>(16);
			params.put("roleId", getRoleId());
			String roleId = (String) getView().getFormShowParameter().getCustomParam("roleId");
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
			DynamicObject role = serviceHelper.queryOne(roleId);
			showParameter.setCaption(role.getString("name"));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParams(params);
			getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// 是否禁用（否：设置当前页面为编辑状态 ，是：设置当前页面为查看状态）
		String isForbidden = (String) customParams.get("isforbidden");
		// Only the exact string "true" switches to view status and writes viewStatus "1". Any
		// other value, including a missing param, keeps edit status and writes "0".
		if (HRStringUtils.equals("true", isForbidden)) {
			getView().setStatus(OperationStatus.VIEW);
			getPageCache().put("viewStatus", "1");
			getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，以查看状态打开",
					"RoleMemberAssignEditPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
		} else {
			getPageCache().put("viewStatus", "0");
		}
		// 设置角色标签赋值
		String roleId = (String) customParams.get("roleId");
		// The role is put on the model before setLabel, which shows the combo text of the property
		// field.
		getModel().setValue("role", roleId);
		setLabel(roleId);
		// 处理角色成员分配锁
		RoleMemberAssignServiceHelper.roleAssignMembHandleLock(getView());
		// 缓存角色数据权限
		Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(getRoleId(), true);
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
		permPageCacheUtil.addAllDataPerm(roleDataPermModels);
		List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
		// With no permFileIds the entry stays empty, and a later save returns early because the
		// entry has no rows.
		if (CollectionUtils.isEmpty(permFileIds)) {
			LOG.error("beforeBindData() permFileIds is empty");
			return;
		}
		// 新建
		setByNew(permFileIds);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only batchsetvalid is handled. The callback id "choosed_valid_range" ties the dialog's
		// close to closedCallBack.
		if (HRStringUtils.equals(itemKey, "batchsetvalid")) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("hrcs_validdialog");
			OpenStyle style = new OpenStyle();
			style.setShowType(ShowType.Modal);
			fsp.setOpenStyle(style);
			fsp.setCloseCallBack(new CloseCallBack(this, "choosed_valid_range"));
			getView().showForm(fsp);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Only the save operation builds assign parameters; other operations pass through
		// untouched.
		if (HRStringUtils.equals("save", operateKey)) {
			String roleId = (String) getView().getFormShowParameter().getCustomParam("roleId");
			DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
			//分录无数据时，跳过操作
			if (collection.size() <= 0) {
				return;
			}
			// 校验
			boolean noValid = collection.stream().anyMatch(
					it -> null == it.getDate("validstart") || null == it.getDate("validend"));
			// 异常返回
			if (noValid) {
				return;
			}
			// 保存数据
			RoleMemberModel model = new RoleMemberModel();
			model.setRoleId(roleId);
			List<RoleMemberDetailModel> details = Lists.newArrayListWithExpectedSize(collection.size());
			for (DynamicObject row : collection) {
				long permFileId = row.getLong("permfileid");
				// Each row becomes one detail carrying its permfileid and dates, plus the fixed
				// values "0" and 0L.
				details.add(new RoleMemberDetailModel(permFileId, row.getDate("validstart"), row.getDate("validend"), "0", 0L));
			}
			model.setDetails(details);
			// The parameters are built with the "userRoleAdd" and "hrcs_rolememassign" keys. Both
			// they and tag_of_view are then set as variables on the same operation option.
			List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildNewAssignParamBatch(model,
					"userRoleAdd", "hrcs_rolememassign");
			OperateOption operateOption = ((FormOperate) args.getSource()).getOption();
			operateOption.setVariableValue("tag_of_view", "true");
			operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (HRStringUtils.equals("choosed_valid_range", actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) evt.getReturnData();
			// A null return means the dialog closed without data, so no row is changed.
			if (null == map) {
				return;
			}
			// The dialog returns each date as a JSON string, which is deserialized back into a
			// Date.
			Date start = SerializationUtils.fromJsonString(map.get("validstart"), Date.class);
			Date end = SerializationUtils.fromJsonString(map.get("validend"), Date.class);
			int entryRowCount = getModel().getEntryRowCount("entryentity");
			// Every row gets the same start and end; for example, three rows all take the chosen
			// dates. The writes sit between beginInit and endInit, then updateView redraws the
			// grid once.
			getModel().beginInit();
			for (int index = 0; index < entryRowCount; index++) {
				this.getModel().setValue("validstart", start, index);
				this.getModel().setValue("validend", end, index);
			}
			getModel().endInit();
			getView().updateView("entryentity");
		}
	}
	
	/**
	 * Creates one row per hrcs_userpermfile record found for the requested ids and fills it from
	 * that record; an id with no record gets no row. Each row defaults to the window from now to
	 * now plus 36 months. For example, opening with ids [a, b] gives two rows whose end date is
	 * PermRoleUtil.dateIncreaseByMonth(now, 36).
	 */
	private void setByNew(List<Long> permFileIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
		DynamicObject[] permFiles = serviceHelper.queryOriginalArray("id,user.name,user.number,org.name",
				new QFilter[] { new QFilter("id", "in", permFileIds) });
		getModel().beginInit();
		getModel().batchCreateNewEntryRow("entryentity", permFiles.length);
		Date startDate = new Date();
		Date endDate = PermRoleUtil.dateIncreaseByMonth(startDate, 36);
		for (int index = 0; index < permFiles.length; index++) {
			DynamicObject permFile = permFiles[index];
			getModel().setValue("usernumber", permFile.get("user.number"), index);
			getModel().setValue("username", permFile.get("user.name"), index);
			getModel().setValue("hrbu", permFile.get("org.name"), index);
			getModel().setValue("permfileid", permFile.getLong("id"), index);
			getModel().setValue("validstart", startDate, index);
			getModel().setValue("validend", endDate, index);
		}
		getModel().endInit();
		getView().updateView("entryentity");
	}
	
	/**
	 * Shows the role's name and number. When an HR role record exists, it also sets the property
	 * field and the group label, which reads "-" when rolegrp is empty. The property label is
	 * always taken from the property combo on the view.
	 */
	private void setLabel(String roleId) {
		// 加载角色名称和编号
		DynamicObject permRole = RoleMemberAssignServiceHelper.getPermRoleById(roleId);
		Label labName = (Label) getView().getControl("lblname");
		labName.setText(permRole.getString("name"));
		Label lblNumber = (Label) getView().getControl("lblnumber");
		lblNumber.setText(permRole.getString("number"));
		// 获取标准角色信息
		DynamicObject hrRole = RoleMemberAssignServiceHelper.getHRRoleById(roleId);
		if (Objects.nonNull(hrRole)) {
			// 赋值角色属性
			getModel().setValue("property", hrRole.getString("property"));
			// 赋值角色分组
			Label lblGroup = (Label) getView().getControl("lblgroup");
			if (Objects.nonNull(hrRole.get("rolegrp")) && HRStringUtils.isNotEmpty(hrRole.getString("rolegrp"))) {
				lblGroup.setText(hrRole.getString("rolegrp.name"));
			} else {
				lblGroup.setText("-");
			}
		}
		
		// 赋值 用户角色属性
		Label lblProperty = (Label) getView().getControl("lblproperty");
		lblProperty.setText(RoleServiceHelper.getComboValue("property", getView()));
		
	}

	/**
	 * Returns the roleId custom param as opened, or null when it is absent.
	 */
	public String getRoleId() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		return (String) customParams.get("roleId");
	}
}

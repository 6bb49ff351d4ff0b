/*
 * Edit page for a coordination application configuration. On a new record it sets the creating
 * organisation to the current one, and takes the coordinated business object from this page's or
 * the parent page's custom parameters. Saving a new record is refused when CorrdAppService reports
 * an existing configuration for the same organisation and business object; otherwise the data is
 * returned to the parent view. The coordrulesch and coordstrategy lookups are limited to the same
 * business object and to base data the creating organisation may use.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.coordination.CorrdAppService;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;

/**
 * 协作应用配置编辑页面
 */
public final class CoordAppEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

	String COO_BIZ_OBJECT = "coordbizobject";

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterCreateNewData(final EventObject evt) {
		super.afterCreateNewData(evt);
		this.getModel().setValue("org", RequestContext.get().getOrgId());
		this.initBizObj();
		// Reset after the defaults are written so that they do not count as changes to the record.
		this.getModel().setDataChanged(false);
	}

	private void initBizObj() {

		DynamicObject bizObj = (DynamicObject) this.getModel().getValue(COO_BIZ_OBJECT);
		// An existing value is kept: the parameter only fills an empty field, and nothing is set
		// when neither view supplies one.
		if (bizObj == null) {
			final String bizObjectType = this.getShowFormParam(COO_BIZ_OBJECT);
			if (!StringUtils.isEmpty(bizObjectType)) {
				bizObj = RuleSchService.getBizObj(bizObjectType);
				this.getModel().setValue(COO_BIZ_OBJECT, bizObj);
			}
		}
	}

	private String getShowFormParam(final String paramName) {

		String paramValue = (String) ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParam(paramName), String.class, true);
		// This page's own parameter wins; the parent view is consulted only when it is empty, and
		// the result may still be null or empty.
		if (!StringUtils.isEmpty(paramValue)) { return paramValue; }
		final IFormView parentView = this.getView().getParentViewNoPlugin();
		if (parentView != null) {
			paramValue = (String) ObjectConverter.convert(parentView.getFormShowParameter().getCustomParam(paramName), String.class, true);
		}
		return paramValue;
	}

	@Override
	public void afterLoadData(final EventObject evt) {
		super.afterLoadData(evt);
		// 组织不能编辑
		this.getView().setEnable(false, "org");
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final AbstractOperate op = (AbstractOperate) args.getSource();
		final String operateKey = op.getOperateKey();
		if (HRStringUtils.equals(operateKey, "save")) {
			// The duplicate check applies only to records opened for adding; saving an existing
			// record skips it.
			if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
				if (this.checkExists()) {
					this.getView().showErrorNotification(ResManager.loadKDString("一个创建组织只能有一条可用的协作应用配置，当前创建组织已存在可用的数据。", "CoordAppEdit_1", "hrmp-hrcs-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			// Reached on every save not cancelled above, before the save itself runs.
			this.getView().returnDataToParent(true);
		}
	}

	/**
	 * 检查当前创建组织和协作业务对象下是否已有协作应用配置
	 */
	private boolean checkExists() {

		// org must be filled here, since its id is read directly; an empty coordbizobject reads as 0.
		final long orgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
		final long objId = this.getModel().getDataEntity().getLong("coordbizobject.id");
		return CorrdAppService.isExists(orgId, objId);
	}

	@Override
	public void registerListener(final EventObject object) {
		super.registerListener(object);
		BasedataEdit targetEdit = (BasedataEdit) this.getView().getControl("coordrulesch");
		targetEdit.addBeforeF7SelectListener(this);
		targetEdit = (BasedataEdit) this.getView().getControl("coordstrategy");
		targetEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {

		final String fieldKey = evt.getProperty().getName();
		if (HRStringUtils.equals(fieldKey, "coordrulesch")) {
			this.beforeF7Select(evt, "hrcs_coordrulesch");
		} else if (HRStringUtils.equals(fieldKey, "coordstrategy")) {
			this.beforeF7Select(evt, "hrcs_coordstrategy");
		}
	}

	private void beforeF7Select(final BeforeF7SelectEvent evt, final String replaceNumber) {
		// An empty org yields 0 from the id path, which is the value the check below tests.
		final long createOrg = this.getModel().getDataEntity().getLong("org.id");
		// 若创建组织为空则提示并取消操作
		if (0 == createOrg) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "CoordAppEdit_2", "hrmp-hrcs-formplugin"));
			evt.setCancel(true);
			return;
		}
		final List<QFilter> customQFilters = evt.getCustomQFilters();
		final long objId = this.getModel().getDataEntity().getLong(COO_BIZ_OBJECT + ".id");
		if (0 == objId) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择协作业务对象。", "CoordAppEdit_4", "hrmp-hrcs-formplugin"));
			evt.setCancel(true);
			return;
		}
		customQFilters.add(new QFilter(COO_BIZ_OBJECT, "=", objId));
		String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
		// Derives the lookup entity from this page's entity number by swapping its base part. For
		// example, hrcs_coordappcfg_ext with replaceNumber hrcs_coordrulesch becomes
		// hrcs_coordrulesch_ext, so a customised configuration entity needs lookups with the same
		// suffix.
		entityName = entityName.replaceAll("hrcs_coordapplyconf", replaceNumber).replaceAll("hrcs_coordappcfg", replaceNumber);
		try {
			// Called only to confirm that the derived entity exists; a missing entity surfaces as
			// a business error that names it.
			EntityMetadataCache.getDataEntityType(entityName);
		} catch (final KDException e) {
			throw new KDBizException(ResManager.loadKDString("number为%s的元数据不存在，协作规则方案/协作处理策略必须和协作应用配置实体编码后缀一致。", "CoordAppEdit_3", "hrmp-hrcs-formplugin", entityName));
		}
		// 创建组织适用范围功能限制
		final QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, createOrg);
		customQFilters.add(qFilter);
	}
}

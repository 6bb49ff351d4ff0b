/*
 * Edits one e-sign application configuration in a child form opened from a service-provider form,
 * and reads the parent view's model "id", its "entryentity" rows and its page cache throughout. On
 * the normal save path it checks required fields and AppID uniqueness under the provider. It then
 * builds an ESignAppInfo and an interface-to-plugin map from the parent's service-class rows, and
 * calls the resolved CorporateSealQuery so the credentials are tested before the app secret is
 * encrypted into "appsecreten". When the "isXkSP" custom parameter is "true", the standard save is
 * cancelled and saveXkAppCfg persists the entity directly. After a successful save, the new id is
 * appended to the parent's "addAppEntryIds" cache and returned to the parent.
 */
package kd.hr.hrcs.formplugin.web.esign;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignAppCfgEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignSPMgrServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSEncryptionSchemeServiceHelper;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.lang3.ObjectUtils;

public final class ESignAppCfgEdit extends HRDataBaseEdit implements ESignAppCfgEditPage,BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(ESignAppCfgEdit.class);
	/**
	 * Set once in initialize and true only when the custom parameter is exactly "true"; it hides
	 * the credential fields in beforeBindData and switches "save" to the saveXkAppCfg path.
	 */
	private boolean isXkSP = false;

	@Override
	public void initialize() {
		super.initialize();

		String xkFlag = (String)this.getView().getFormShowParameter().getCustomParam("isXkSP");
		// Putting the literal first makes a missing parameter (null) give false instead of
		// throwing.
		isXkSP = "true".equals(xkFlag);
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
	}

	/**
	 * 执行完新建按钮的处理事件后，进行默认值数据填充。
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The parent's "id" is the provider key; when it is empty or 0 the provider has not been
		// saved yet, so the else branch takes the temporary provider id from the parent's page
		// cache.
		Object spId = this.getView().getParentView().getModel().getValue("id");
		// 服务商在新增页面引入，未在调用方服务商新建页面新增，则取缓存中 "temprelspid" 存放的ID.
		if (ObjectUtils.isNotEmpty(spId) && (long)spId != 0L) {
			// 法大大或XK服务商：默认添加免验证签场景码扩展参数
			if (HRCSESignSPMgrServiceHelper.isFdd((long)spId) || isXkSP) {
				// One row is created, so the returned index array has a single element;
				// beforeBindData later locks "key" and "desc" of row 0 for the same kind of
				// provider, relying on this row being first.
				int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", 1);
				IDataModel model = this.getModel();
				// 自定义封装参数
				model.setValue("key", "businessId", rowIndex[0]);
				model.setValue("desc",
						ResManager.loadKDString("免验证签场景码", HrcsFormpluginRes.ESignAppCfgEdit_1.resId(),
								"hrmp-hrcs-formplugin"),
						rowIndex[0]);
				model.setValue("value", " ", rowIndex[0]);
			}

		} else {
			// 临时存放服务商ID,保存成功后，进行关联赋值
			IPageCache pageCache = this.getView().getParentView().getPageCache();
			// "temprelspid" is later used in place of "esignsp" by the AppID uniqueness filter, by
			// the spId given to ESignAppInfo and by the company F7 filter.
			this.getModel().setValue("temprelspid", pageCache.get("temprelspid"));
		}
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		addClickListeners("btnsave", "btncancel", "btnclose");

		BasedataEdit basedataEdit = this.getView().getControl("corporate");
		// The form registers itself, so beforeF7Select below runs before the company list opens
		// and can narrow it.
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control)evt.getSource();
		switch (ctlSource.getKey()) {
			case "btncancel":
			case "btnclose":
				// Both buttons close without saving; "btnsave" does nothing here because saving
				// runs through the "save" operation handled in beforeDoOperation.
				this.getView().close();
				break;
			case "btnsave":
				break;
			default:
				break;
		}
	}

	/**
	 * 加密AppSecret密码
	 */
	private void setEncodeAppSecret() {
		// 获取appSecret值
		String appSecret = this.getModelValStr("appsecret");
		// The mask means the field no longer holds plain text and the ciphertext is already in
		// "appsecreten", so encrypting again would store the ciphertext of the mask.
		if ("******".equals(appSecret)) {
			return;
		}
		// 获取系统加密方案
		long enSchemeId = HRCSEncryptionSchemeServiceHelper.getEncryptionSchemeId();
		// With an empty secret or no encryption scheme (id 0), nothing is encrypted and
		// "appsecret" keeps what was typed.
		if (HRStringUtils.isNotEmpty(appSecret) && enSchemeId != 0) {
			JSONObject encodeData = PermissionServiceHelper.encryptData(enSchemeId, appSecret);
			if (encodeData.getBoolean("success")) {
				// 密文保存至appsecreten，并隐藏appsecret
				this.getModel().setValue("appsecreten", encodeData.getString("data"));
				// On success the plain text is replaced by the mask before the save runs; on
				// failure the result is only logged and the plain value stays in the field.
				this.getModel().setValue("appsecret", "******");
			} else {
				logger.error("encodeData:{}", encodeData);
			}
		}
	}

	/**
	 * 解密AppSecret密码。
	 */
	private void setAppSecret() {
		String encodeAppSecret = this.getModelValStr("appsecreten");
		// 获取系统加密方案
		long enSchemeId = HRCSEncryptionSchemeServiceHelper.getEncryptionSchemeId();
		if (HRStringUtils.isNotEmpty(encodeAppSecret) && enSchemeId != 0) {
			JSONObject decodeData = PermissionServiceHelper.decryptData(enSchemeId, encodeAppSecret);
			if (decodeData.getBoolean("success")) {
				// 回填解密后的AppSecret
				this.getModel().setValue("appsecret", decodeData.getString("data"));
				// Filling in the decrypted text is not a user edit, so the changed flag is reset
				// to keep the form from counting as modified.
				this.getModel().setDataChanged(false);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// spDyn is null while the provider is still unsaved; later steps then fall back to
		// "temprelspid".
		DynamicObject spDyn = (DynamicObject)this.getModelVal("esignsp");
		FormOperate fo = (FormOperate)args.getSource();
		switch (fo.getOperateKey()) {
			case "save":
				if (isXkSP) {
					// 编码为空时不做处理
					String number = getModelValStr("number");
					// A blank number returns without cancelling, so the standard save operation
					// continues instead of saveXkAppCfg.
					if (StringUtils.isBlank(number)) {
						return;
					}
					// 点击保存时，判定分录必录项是否为空
					if (!verifyEntryMust()) {
						args.setCancel(true);
						return;
					}
					// 点击保存时，清除分录的空格
					if (!clearEntryBlank()) {
						args.setCancel(true);
						return;
					}
					saveXkAppCfg();
					// saveXkAppCfg has already persisted the entity, so the standard save is
					// cancelled to keep it from running a second time.
					args.setCancel(true);
					return;
				}

				// 是否是新建状态, 来确定是更新还是新建校验
				boolean isNew = !getModel().getDataEntity().getDataEntityState().getFromDatabase();
				if (isNew) {
					// 必录项校验
					if (!checkMustInput()) {
						// A failed check returns without cancelling or showing a message, so the
						// seal check and secret encryption below are skipped for this save.
						return;
					}
					// 清除文本字段的空格
					for (String needClearBlankField : needClearBlankFields) {
						String pageValue = getModelValStr(needClearBlankField);
						pageValue = pageValue.trim();
						// Trimmed text is written back before the uniqueness query, so "appid" is
						// compared without surrounding spaces.
						getModel().setValue(needClearBlankField, pageValue);
					}
					// 点击保存时，清除分录的空格
					clearEntryBlank();
					// 同一服务商下同一AppID只能配置一条
					String appId = getModelValStr("appid");
					QFilter appIdQFilter = HRQFilterHelper.buildEql("appid", appId);
					Object tempRelSpId = getModel().getValue("temprelspid");
					// An unsaved provider is matched by its temporary id, otherwise by its key;
					// for example appid "A1" under provider 100 queries appid = "A1" and esignsp =
					// 100.
					QFilter spIdQFilter = StringUtils.isNotBlank(tempRelSpId)
							? HRQFilterHelper.buildEql("temprelspid", tempRelSpId)
							: HRQFilterHelper.buildEql("esignsp", spDyn.getPkValue());
					boolean exists = HRCSESignDBServiceServiceHelper.eSignAppCfgService.isExists(new QFilter[] {appIdQFilter, spIdQFilter});
					if (exists) {
						this.getView()
								.showTipNotification(String.format(ResManager.loadKDString("当前服务商已配置AppID为“%s”的应用，一个服务商下只支持配置一条。",
										HrcsFormpluginRes.ESignAppCfgEdit_2.resId(),
										"hrmp-hrcs-formplugin"), appId));
						args.setCancel(true);
						return;
					}
				}
				// 获取分录实体
				DynamicObjectCollection eSignSPSrvClazzs = this.getView().getParentView().getModel()
						.getEntryEntity("entryentity");
				if (CollectionUtils.isEmpty(eSignSPSrvClazzs)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先配置服务类注册。",
							HrcsFormpluginRes.ESignSPMgrEdit_1.resId(), "hrmp-hrcs-formplugin"));
					args.setCancel(true);
					return;
				}
				// Maps each registered interface to its plugin class for the factory; for a
				// duplicate interface the merge function keeps the later row's plugin.
				Map<String, String> instanceMap = eSignSPSrvClazzs.stream().collect(
						Collectors.toMap(it -> it.getString("interface"), it -> it.getString("plugin"),
								(oldValue, newValue) -> newValue));
				String spId;
				DynamicObject corporate = (DynamicObject)this.getModel().getValue("corporate");
				if (ObjectUtils.isNotEmpty(spDyn)) {
					spId = String.valueOf(spDyn.getPkValue());
				} else {
					spId = this.getModelValStr("temprelspid");
				}
				// corporate is dereferenced here, so the path relies on a company being selected;
				// the plain "appsecret" is passed, which is why encryption comes after the check.
				ESignAppInfo eSignAppInfo = ESignAppInfo.build(spId, String.valueOf(corporate.getPkValue()),
						this.getModelValStr("appid"), this.getModelValStr("appsecret"),
						this.getModelValStr("serverurl"), this.getModelValStr("thirdcorpid"), "",
						0L, null);
				DynamicObjectCollection entryExtParams = this.getModel().getEntryEntity("entryentity");
				if (entryExtParams != null && entryExtParams.size() > 0) {
					// Extension rows become key to value pairs, and a repeated key keeps the value
					// of the later row.
					Map<String, String> extParams = entryExtParams.stream()
							.collect(Collectors.toMap(dyn -> dyn.getString("key"),
									dyn -> dyn.getString("value"),
									(oldValue, newValue) -> newValue));
					eSignAppInfo.setExtParams(extParams);
				}
				BaseESignSrvFactory srvFactory = new BaseESignSrvFactory(eSignAppInfo, instanceMap);
				// 适用于验证公司信息的接口
				CorporateSealQuery corporateSealQuery = srvFactory.getCorporateSealQuery();
				if (ObjectUtils.isEmpty(corporateSealQuery)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先配置服务类注册。",
							HrcsFormpluginRes.ESignSPMgrEdit_1.resId(), "hrmp-hrcs-formplugin"));
					args.setCancel(true);
					return;
				}
				// 使用查询公司印章接口，来判定公司信息配置是否有误
				ResponseData responseData = corporateSealQuery.check(eSignAppInfo);

				if (responseData.isFail()) {
					throw new KDBizException(responseData.getMsg());
				}
				setEncodeAppSecret();
				break;
			default:
				// For other operations the entry rows are only trimmed; a blank field stops the
				// trimming and returns without cancelling.
				if (!clearEntryBlank()) {
					return;
				}
		}

	}

	/**
	 * 必录项校验
	 */
	private boolean checkMustInput() {
		// 校验文本必录字段
		for (String needClearBlankField : needClearBlankFields) {
			// Returns false at the first blank value and shows no message: text fields first, then
			// the company, then every entry field of every row.
			String pageValue = getModelValStr(needClearBlankField);
			if (StringUtils.isBlank(pageValue)) {
				return false;
			}
		}
		// 校验公司
		DynamicObject corporate = (DynamicObject)this.getModel().getValue("corporate");
		if (ObjectUtils.isEmpty(corporate)) {
			return false;
		}
		// 校验自定义扩展参数必录项
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dyn = entryEntity.get(i);
				for (String needClearBlankField : needClearBlankEntryFields) {
					String pageValue = dyn.getString(needClearBlankField);
					if (StringUtils.isBlank(pageValue)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 分录方案维护必录项校验
	 */
	private boolean verifyEntryMust() {
		DynamicObjectCollection entryEntityDynamicObjectCollection = this.getModel()
				.getEntryEntity("entryentity");
		// Row numbers in the message are 1-based; for example an empty value on the second row
		// reports row 2 with "value", and an empty key and value reports "key和value".
		int rowIndex = 1;
		for (DynamicObject entryEntityDynamicObject : entryEntityDynamicObjectCollection) {
			String key = entryEntityDynamicObject.getString("key");
			String value = entryEntityDynamicObject.getString("value");
			if (HRStringUtils.isEmpty(key) || HRStringUtils.isEmpty(value)) {
				this.getView().showTipNotification(ResManager.loadKDString("第%1$s行“%2$s”值不允许为空。",
						HrcsFormpluginRes.ESignAppCfgEdit_3.resId(), "hrmp-hrcs-formplugin", rowIndex,
						HRStringUtils.isEmpty(key) && HRStringUtils.isEmpty(value) ? "key和value"
								: (HRStringUtils.isEmpty(key) ? "key" : "value")));
				return false;
			}
			rowIndex++;
		}
		return true;
	}

	/**
	 * 清除分录空格
	 */
	private boolean clearEntryBlank() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// Stops at the first blank field and returns false; rows and fields handled before that
		// point stay trimmed.
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dyn = entryEntity.get(i);
				// 校验自定义扩展参数必录项
				for (String needClearBlankField : needClearBlankEntryFields) {
					String pageValue = dyn.getString(needClearBlankField);
					if (StringUtils.isBlank(pageValue)) {
						return false;
					}
					pageValue = pageValue.trim();
					// The row index writes the trimmed value back into that entry row through the
					// model rather than only into the local object.
					this.getModel().setValue(needClearBlankField, pageValue, i);
				}
			}
		}
		return true;
	}

	/**
	 * 调整数据绑定前的面板控制，这里设置服务商字段默认值。
	 */
	@Override
	public void beforeBindData(EventObject args) {
		super.beforeBindData(args);
		if (isXkSP) {
			// For this provider type only the remaining fields and the entry rows stay visible.
			this.getView().setVisible(false, "name", "appid", "appsecret", "corporate", "thirdcorpid", "serverurl");
		}

		Object spId = this.getView().getParentView().getModel().getValue("id");
		// 服务商在新增页面引入，未在调用方服务商新建页面新增，则取缓存中 "temprelspid" 存放的ID.
		if (ObjectUtils.isNotEmpty(spId) && (long)spId != 0L) {
			// A saved parent provider is written into "esignsp", so the uniqueness check and F7
			// filter can use its key.
			this.getModel().setValue("esignsp", spId);
			// 法大大或XK服务商：锁定默认添加的扩展参数
			if ((HRCSESignSPMgrServiceHelper.isFdd((long)spId) || isXkSP)
					&& !this.getModel().getEntryEntity("entryentity").isEmpty()) {
				// 禁用首行扩展参数的key和描述，并隐藏分录工具栏
				this.getView().setEnable(false, 0, "key");
				this.getView().setEnable(false, 0, "desc");
				this.getView().setVisible(false, "advcontoolbarap");
				DynamicObject entryEntity = this.getModel()
						.getEntryEntity("entryentity").get(0);
				// Flags the first entry row as business-changed with flags {1L} through its data
				// entity state.
				entryEntity.getDataEntityState().setBizChanged(true);
				entryEntity.getDataEntityState().setBizChangeFlags(new long[] {1L});
			}
		}
		// 重置数据变更标记
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		// 查看状态时隐藏分录工具栏。
		if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
			view.setVisible(Boolean.FALSE, new String[] {"advcontoolbarap"});
		}

		// 解密AppSecret。
		setAppSecret();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		// 保存操作时成功
		if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())
				&& args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			// The saved key is read from the model, which holds it after a successful save.
			onSaveSuccess(getModel().getValue("id"));
			// 保存失败时重新显示解密后的AppSecret
		} else if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())
				&& args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
			// A failed save may leave the mask in "appsecret" after encryption ran, so the plain
			// value is restored from the new "appsecreten".
			setAppSecret();
		}
	}

	/**
	 * 保存成功后，关闭元数据表单页面，并返回id给调用方
	 */
	private void onSaveSuccess(Object savedPkId) {
		// Clears the operation business-rule cache before returning to the parent.
		OpBizRuleSetServiceHelper.clearCache();
		Map<String, Object> returnData = new HashMap<>(2);
		returnData.put("bdesignappcfg", savedPkId);
		IPageCache parentPageCache = this.getView().getParentView().getPageCache();
		// The parent cache keeps a comma-separated list of saved ids; for example "101" becomes
		// "101,102" after saving record 102.
		String addAppEntryIds = parentPageCache.get("addAppEntryIds");
		if (HRStringUtils.isBlank(addAppEntryIds)) {
			parentPageCache.put("addAppEntryIds", savedPkId + "");
		} else {
			parentPageCache.put("addAppEntryIds", addAppEntryIds.concat("," + savedPkId));
		}
		// The parent receives a map with the saved key under "bdesignappcfg" before this form
		// closes.
		getView().returnDataToParent(returnData);
		getView().close();
	}

	private void saveXkAppCfg() {
		Object spId = this.getView().getParentView().getModel().getValue("id");
		// 服务商在新增页面引入，未在调用方服务商新建页面新增，则取缓存中 "temprelspid" 存放的ID.
		if (ObjectUtils.isNotEmpty(spId) && (long)spId != 0L) {
			this.getModel().setValue("esignsp", spId);
		}
		// The provider key is set first so the entity sent to saveOne carries it; a still-unsaved
		// provider leaves "esignsp" empty and relies on "temprelspid".
		DynamicObject dataEntity = getModel().getDataEntity(true);

		HRCSESignDBServiceServiceHelper.eSignAppCfgService.saveOne(dataEntity);
		Object savedPkId = dataEntity.getPkValue();
		// A null key after saveOne means no id was assigned, so the form stays open and nothing is
		// returned to the parent.
		if (savedPkId != null) {
			onSaveSuccess(savedPkId);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propertyName = evt.getProperty().getName();
		if ("corporate".equals(propertyName)) {
			// 过滤掉服务商下已配置的公司
			DynamicObject spDyn = (DynamicObject)this.getModel().getValue("esignsp");
			Set<Long> cropIds;
			// Companies already configured under the provider are looked up by provider key, or by
			// the temporary id from the parent cache while the provider is unsaved.
			if (spDyn != null) {
				cropIds = HRCSESignAppCfgServiceHelper.getCorporateIdsBySPId(spDyn.getLong("id"));
			} else {
				IPageCache pageCache = this.getView().getParentView().getPageCache();
				cropIds = HRCSESignAppCfgServiceHelper.getCorporateIdsByTempSPId(pageCache.get("temprelspid"));
			}
			// With no configured companies the list is left unfiltered; otherwise, for ids {5, 7},
			// the list shows only companies whose id is not 5 or 7.
			if (CollectionUtils.isNotEmpty(cropIds)) {
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", cropIds));
			}
		}
	}
}

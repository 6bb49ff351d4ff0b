/*
 * Opens variable-configuration pages from the variable mapping scene list. When the
 * commonvariableconfig or tplvariableconfig operation runs with at least one row selected,
 * beforeDoOperation opens the matching form in a new main tab. It passes parameters that
 * buildParams builds from the first selected scene.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public final class VarMappingSceneListPlugin extends HRDataBaseList {


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		// With no row selected, nothing is opened and the operation continues as usual.
		if (CollectionUtils.isEmpty(listSelectedData)) {
			return;
		}
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		if (HRStringUtils.equals("commonvariableconfig", operateKey)) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setCustomParams(buildParams(listSelectedData));
			showParameter.setBillFormId("hrcs_commonvariable");
			showParameter.setFormId("bos_list");
			// The page id is derived from this list's own page id, so repeated opens from the same
			// list page get the same id.
			showParameter.setPageId(this.getView().getPageId().hashCode() + "hrcs_commonvariable");
			showParameter.setCustomParam("ServiceAppId", "hrcs");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}else if (HRStringUtils.equals("tplvariableconfig", operateKey)) {
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setCustomParams(buildParams(listSelectedData));
			showParameter.setFormId("hrcs_tplvariableconfig");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Only the first selected row is used. The result copies this list's own custom parameters,
	 * then adds mappingEntity, which maps the scene's parent entity number to its name, and
	 * varMappingSceneId, which holds the scene's primary key.
	 */
	private Map<String,Object> buildParams(ListSelectedRowCollection listSelectedData) {
		// The primary key is cast to long, so the scene's key value must be a long.
		long pkId = (long) listSelectedData.get(0).getPrimaryKeyValue();
		QFilter[] pkIdsFilter = {new QFilter("id", "=", pkId)};
		DynamicObject varMappingSceneDyn = HRCSESignDBServiceServiceHelper.varMappingSceneService
				.loadOne("parententity", pkIdsFilter);
		Map<String,Object> params = new HashMap<>(16);
		params.putAll(this.getView().getFormShowParameter().getCustomParams());
		HashMap<String,String> mainEntity = new HashMap<>(16);
		DynamicObject parententityDyn = varMappingSceneDyn.getDynamicObject("parententity");
		mainEntity.put(parententityDyn.getString("number"), parententityDyn.getString("name"));
		params.put("mappingEntity", mainEntity);
		params.put("varMappingSceneId", pkId);
		return params;
	}


}

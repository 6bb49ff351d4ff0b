/*
 * The field-mapping list (hrcs_entityfieldmp). Its rows are the in-memory field list the opening
 * form passes ("entityfields"), served by EntityFieldMappingProvider with the list's quick search;
 * the previously chosen field ("selectfieldnumber") comes up selected.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.common.model.econtract.EContEntityField;

public final class EntityFieldMappingListPlugin extends HRDataBaseList {
    private EntityFieldMappingProvider provider;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        FormShowParameter param = getView().getFormShowParameter();
        Object fields = param.getCustomParam("entityfields");
        // The entityfields parameter may arrive as a JSON string or as an already parsed object,
        // and the latter is serialized back to JSON. Both forms therefore deserialize into
        // EContEntityField, and an absent parameter gives a null list.
        List<EContEntityField> fieldList = fields == null ? null : SerializationUtils.fromJsonStringToList(
                fields instanceof String ? (String) fields : SerializationUtils.toJsonString(fields), EContEntityField.class);
        // isclicknode counts as true only when it is Boolean.TRUE; any other value, including null
        // or the string true, is false.
        provider = new EntityFieldMappingProvider(fieldList, Boolean.TRUE.equals(param.getCustomParam("isclicknode")),
                (String) param.getCustomParam("selectfieldnumber"));
        args.setListDataProvider(provider);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        IListView listView = (IListView) getView();
        // The selection is rebuilt on every packaging pass. It is cleared first, then each row on
        // the current page whose number equals selectfieldnumber is marked; without that parameter
        // nothing stays selected.
        listView.clearSelection();
        String number = (String) getView().getFormShowParameter().getCustomParam("selectfieldnumber");
        for (DynamicObject pageRow : e.getPageData()) {
            if (number != null && number.equals(pageRow.getString("number"))) {
                ListSelectedRow row = new ListSelectedRow(pageRow.getPkValue());
                row.setNumber(number);
                listView.getSelectedRows().add(row);
            }
        }
    }
}

/*
 * Supplies the rows of a field-chooser list from a JSON array passed in the form's custom
 * parameter "fieldParam", not from a database query. initialize points the list control at the
 * hrcs_chooseapifield form, and beforeCreateListDataProvider installs the inner provider. On each
 * page request, the provider joins the list's current filters into one condition string.
 * filterProp then narrows the parsed field maps in place through an in-memory dataset, and the
 * surviving entries become entity rows, of which only the requested page is kept. The provider
 * reads the outer plugin's view, so it only works as an inner instance of this plugin.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public final class ApiFieldChooseListPlugin extends AbstractListPlugin {


    /**
     * Form number that serves both as the bill form of the list and as the entity type of every
     * row built by the provider.
     */
    private static String HRCS_CHOOSEAPIFIELD = "hrcs_chooseapifield";


    @Override
    public void initialize() {
        super.initialize();
        BillList bList = this.getControl("billlistap");
        bList.setBillFormId(HRCS_CHOOSEAPIFIELD);
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider, so list rows come from getData below instead of a query
        // on the entity's table.
        args.setListDataProvider(new ChooseFieldProviderImpl());
    }


    class ChooseFieldProviderImpl extends ListDataProvider {


        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Starting with "1=1" lets every filter be appended with " and " without treating the
            // first one apart. Two filters a and b give "1=1 and a and b", and no filters leave a
            // condition that keeps every entry.
            StringBuilder filterStr = new StringBuilder("1=1");
            List<QFilter> filters = getQFilters();
            if (filters.size() > 0) {
                filters.forEach(it -> filterStr.append(" and ").append(it.toString()));
            }
            DynamicObjectCollection col = new DynamicObjectCollection(
                    EntityMetadataCache.getDataEntityType(HRCS_CHOOSEAPIFIELD), null);

            // The parameter is expected to be a JSON list of maps, each carrying the keys fieldKey
            // and fieldName.
            String fieldParam = (String) ApiFieldChooseListPlugin.this.getView().getFormShowParameter()
                    .getCustomParam("fieldParam");
            ArrayList<Map<String, Object>> fieldParamMap = (ArrayList) SerializationUtils
                    .fromJsonStringToList(fieldParam, Map.class);
            // filterProp rewrites fieldParamMap in place, so the loop below sees only the entries
            // that match the list filters.
            filterProp(fieldParamMap, filterStr.toString());

            // Rows are built for every filtered entry, but only indexes in [start, start + limit)
            // are kept. For example, start 20 and limit 10 keep indexes 20 to 29.
            for (int index = 0; index < fieldParamMap.size(); index++) {
                Map<String, Object> stringObjectMap = fieldParamMap.get(index);
                DynamicObject dObj = BusinessDataServiceHelper
                        .newDynamicObject(HRCS_CHOOSEAPIFIELD);
                // The row id joins key and name with "|", so fieldKey "a" with fieldName "b" gives
                // "a|b".
                dObj.set("id", stringObjectMap.get("fieldKey") + "|" + stringObjectMap.get(
                        "fieldName"));
                dObj.set("fieldid", stringObjectMap.get("fieldKey"));
                dObj.set("fieldnametext", stringObjectMap.get("fieldName"));
                // 分页
                if (index >= start && index < start + limit) {
                    col.add(dObj);
                }
            }
            // Stores the page in the provider's query result as well as returning it.
            getQueryResult().setCollection(col);
            return col;
        }


    }


    /**
     * 按过滤条件过滤属性列表
     *
     * @param result 待过滤的视图属性列表<br>
     *               这里修改该参数实现过滤功能，过滤之后的结果放到result中<br>
     * @param filter 过滤条件，使用DB字段
     */
    private void filterProp(List<Map<String, Object>> result, String filter) {
        // 通过bos算法数据集实现过滤
        Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
        // Column names match the chooser entity's fields, so filter strings built against those
        // fields can be evaluated on this dataset.
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("fieldid", DataType.StringType));
        permFields.add(new Field("fieldnametext", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Map<String, Object> map : result) {
            // Each map is copied into a new value array, so clearing result later does not affect
            // the rows already in the builder.
            builder.append(new Object[]{ map.get("fieldKey"), map.get("fieldName") });
        }
        // 数据集过滤不支持ftlike，替换为like
        try (DataSet dataset = builder.build().filter(filter.replace("ftlike", "like"))) {
            // The source entries are cleared only after the filtered dataset exists; result is
            // then refilled from the matching rows in dataset order.
            result.clear();
            Iterator<Row> filtedProps = dataset.iterator();
            while (filtedProps.hasNext()) {
                Row row = filtedProps.next();
                String fieldId = row.getString("fieldid");
                String fieldName = row.getString("fieldnametext");
                // New maps use the same fieldKey and fieldName keys as the input, so getData reads
                // filtered and unfiltered entries the same way.
                Map<String, Object> map = new HashMap<>(2);
                map.put("fieldKey", fieldId);
                map.put("fieldName", fieldName);
                result.add(map);
            }

        }
    }
}

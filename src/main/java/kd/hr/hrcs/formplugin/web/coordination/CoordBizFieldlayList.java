/*
 * Lists coordination business fields from a JSON map passed in the custom parameter
 * baseDataFieldMap instead of from a database query. The map is keyed by id string, and each value
 * holds id, number, name and ismustinput strings. A custom data provider turns the entries into
 * rows and narrows them by the list's fuzzy-search filters. Because rows are built in memory, a
 * row click and a return-data close both copy name and number from the same map onto the selected
 * rows. A Yes answer to the deldimensioncallback confirmation sets the close custom parameter and
 * closes the view.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.listop.ReturnData;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.coordination.CoordBizFieldConstants;

public final class CoordBizFieldlayList extends AbstractListPlugin implements CoordBizFieldConstants {
    private final static Log LOGGER = LogFactory.getLog(CoordBizFieldlayList.class);
    /**
     * Used only for its hrcs_coordbizfield object type when building rows; nothing here loads or
     * saves through it.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizfield");

    private static final String CALLBACK_DEL_DIMENSION = "deldimensioncallback";

    /**
     * The id comes from the outer map key, not from the inner map's id entry; name is wrapped in a
     * LocaleString and ismustinput is stored as the string it was in the JSON.
     */
    private DynamicObject map2Dy(Long key, Map<String, String> map) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        dy.set("id", key);
        dy.set("number", map.get("number"));
        dy.set("name", new LocaleString(map.get("name")));
        dy.set("ismustinput", map.get("ismustinput"));
        return dy;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Parsed once when the provider is created and never narrowed, so its size stays the
        // unfiltered total reported as the data count.
        Map<String, Map<String, String>> baseDataFieldMap = getPermissionFieldMap();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                Map<String, Map<String, String>> qFieldMap = baseDataFieldMap;
                List<QFilter> qFilters = getQFilters();
                if (CollectionUtils.isNotEmpty(qFilters)) {
                    // A freshly parsed map is used because the removeIf below deletes entries,
                    // which would otherwise shrink baseDataFieldMap and the total it supplies.
                    qFieldMap = getPermissionFieldMap();
                    List<String> matchId = new ArrayList<>(qFieldMap.size());
                    for (QFilter qFilter : qFilters) {
                        if ("ftlike".equals(qFilter.getCP())) {
                            if ("1".equals(qFilter.getProperty())) {
                                String value = (String) qFilter.getValue();
                                // Only the text after the last # is searched, and it is matched
                                // against both number and name; for example "abc#hr" searches for
                                // "hr".
                                value = value.substring(value.lastIndexOf("#") + 1);

                                handQFilter(qFieldMap, value, matchId, "number");
                                handQFilter(qFieldMap, value, matchId, "name");

                            } else if ("number".equals(qFilter.getProperty())) {
                                handQFilter(qFieldMap, (String) qFilter.getValue(), matchId, "number");
                            } else if ("name".equals(qFilter.getProperty())) {
                                handQFilter(qFieldMap, (String) qFilter.getValue(), matchId, "name");
                            }

                            // matchId is shared by all filters of this call, so an entry stays
                            // while its id has been matched by any ftlike filter so far.
                            qFieldMap.entrySet().removeIf(entry -> !matchId.contains(entry.getKey()));

                        }


                    }
                }

                if (qFieldMap.isEmpty()) {
                    // An empty match returns here, with the QueryResult counts set as below.
                    DynamicObjectCollection empty = new DynamicObjectCollection(helper.generateEmptyDynamicObject().getDynamicObjectType(), null);
                    getQueryResult().setDataCount(baseDataFieldMap.size());
                    getQueryResult().setBillDataCount(0);
                    getQueryResult().setCollection(empty);
                    return empty;
                }

                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                int index = 0;
                for (Map.Entry<String, Map<String, String>> entry : qFieldMap.entrySet()) {
                    // Only the rows of the requested page, from start and at most limit of them.
                    if (index >= start && index - start < limit) {
                        dynamicObjects.add(map2Dy(Long.parseLong(entry.getKey()), entry.getValue()));
                    }
                    index++;
                }
                QueryResult queryResult = getQueryResult();
                // Data count is the full map size while bill data count is the number of rows
                // after filtering, for example 10 and 3 when a search matches three of ten fields.
                queryResult.setDataCount(baseDataFieldMap.size());
                queryResult.setBillDataCount(qFieldMap.size());
                queryResult.setCollection(dynamicObjects);
                return dynamicObjects;

            }
        });

    }

    /**
     * Matching is a case-sensitive substring test on the chosen field, and the id added is the
     * inner map's id entry, which must equal the outer key for removeIf to keep that entry.
     */
    private void handQFilter(Map<String, Map<String, String>> qFieldMap, String value, List<String> matchId, String key) {
        qFieldMap.values().forEach(map -> {
            if (map.get(key).contains(value)) {
                matchId.add(map.get("id"));
            }
        });
    }

    /**
     * Each call parses the JSON again and returns a new map, so callers may modify the result
     * without affecting one another.
     */
    private Map<String, Map<String, String>> getPermissionFieldMap() {
        String permissionFieldStr = (String) getView().getFormShowParameter().getCustomParam("baseDataFieldMap");
        LOGGER.info("baseDataFieldMap:{}", permissionFieldStr);
        return SerializationUtils.fromJsonString(permissionFieldStr, Map.class);
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection selectedRowCollection = evt.getListSelectedRowCollection();
        setName(selectedRowCollection);
    }

    /**
     * The private formOperate field of kd.bos.mvc.form.FormView is read by reflection. Only when
     * the view is closing with a ReturnData operation are the selected rows given name and number
     * from the map, so the parent receives them. Any failure is logged and the close goes on.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Class<?> clazz;
        Object formOperate;
        try {
            clazz = Class.forName("kd.bos.mvc.form.FormView");
            Field field = clazz.getDeclaredField("formOperate");
            ReflectionUtils.makeAccessible(field);
            formOperate = field.get(e.getSource());

            if (formOperate instanceof ReturnData) {
                ListView subFormView = (ListView) e.getSource();
                ListSelectedRowCollection newSelected = subFormView.getSelectedRows();
                setName(newSelected);
            }
        } catch (Exception ex) {
            LOGGER.error("invoke error!", ex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();

        MessageBoxResult result = evt.getResult();

        if (result == MessageBoxResult.Yes) {
            if (CALLBACK_DEL_DIMENSION.equals(callBackId)) {
                getView().getFormShowParameter().setCustomParam("close", true);
                getView().close();
            }
        }
    }

    private void setName(ListSelectedRowCollection selectedRowCollection) {

        try {
            for (ListSelectedRow row : selectedRowCollection) {
                for (Map.Entry<String, Map<String, String>> entry : getPermissionFieldMap().entrySet()) {
                    // Keys are compared as longs with the row's primary key; a key that is not a
                    // number throws, is logged, and leaves the remaining rows unchanged.
                    if (Objects.equals(Long.parseLong(entry.getKey()), row.getPrimaryKeyValue())) {
                        row.setName(entry.getValue().get("name"));
                        row.setNumber(entry.getValue().get("number"));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("setName error!", e);
        }

    }

}

/*
 * Shows a role's members as a paged entry grid whose rows are read from the database one page at a
 * time rather than kept in the model. Filter and sort settings are stored as JSON in the page
 * cache under "entryQueryParam." plus the entry key. They are deserialized, their field names are
 * mapped through PROP_NAME, and date and boolean values are normalized before they are built into
 * QFilters against hrcs_userrolerelat. getRowCount uses these filters for the total count.
 * getEntryDataEntities calls getData, which queries one page of user-role relations, turns each
 * into a new memberentry row and replaces the model's entry collection with them. bindPageData
 * first sends any grid state saved under memberentryState to the client once.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;

/**
 * description:用户数据权限分配分录自定义Grid
 */
public class RoleAssignMemberEntryGrid extends EntryGrid {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignMemberEntryGrid.class);
    /** 用户数据权限分配分录 **/
    private static final String MEMBERENTRY = "memberentry";
    /**
     * Page-cache key holding a JSON map of grid state; bindPageData posts it to the client and
     * then removes it, so each stored state is replayed only once.
     */
    private static final String MEMBERENTRY_STATE = "memberentryState";
    /**
     * Maps grid column keys to property paths of the relation entity, used for filter items and
     * sort columns. Keys not listed, such as validstart or createtime, pass through unchanged.
     * Example: a filter on "membername" becomes a filter on "user.name".
     */
    private static final Map<String, String> PROP_NAME = new HashMap<String, String>() {
        {
            // 姓名
            put("membername", "user.name");
            // 用户编码
            put("membernumber", "user.number");
            // HR业务单元
            put("hrbu", "permfile.org.name");
            // 数据状态
            put("dataproperty", "customenable");
            // 禁用状态
            put("isforbidden", "user.isforbidden");
            // 创建人
            put("creatorname", "creator.name");

        }
    };

    /**
     * Reports the grid as paged; row data for each page are supplied by getEntryDataEntities and
     * counted by getRowCount.
     */
    public boolean isNeedPaged() {
        return true;
    }

    @Override
    protected void bindPageData(BindingContext bctx) {
        // 刷新
        try {
            // The saved state is read and posted before super.bindPageData runs, and removed right
            // after posting, so a later bind does not replay it again.
            String entryStateStr = getView().getPageCache().get(MEMBERENTRY_STATE);
            if (HRStringUtils.isNotEmpty(entryStateStr)) {
                Map<String, Object> state = SerializationUtils.fromJsonString(entryStateStr, Map.class);
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                proxy.postBack(MEMBERENTRY, state);
                getView().getPageCache().remove(MEMBERENTRY_STATE);
            }
        } catch (Exception exception) {
            // Any failure while replaying the state is only logged, so binding still goes on to
            // super.bindPageData.
            LOGGER.info("Got error.", exception);
        }
        super.bindPageData(bctx);
    }

    protected int getRowCount() {
        LOGGER.info("start to get row count.");
        // With no cached query param this list stays empty and the count covers every member of
        // the role.
        List<QFilter> qFilters = new ArrayList<>();
        // pageCache中获取数据
        EntryQueryParam queryParam = getPageCacheQueryParam();
        if (null != queryParam) {
            // 翻译过滤条件字段
            translateQueryParam(queryParam);
            // 通过HR框架生成过滤器
            FilterBuilder filterBuilder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType("hrcs_userrolerelat"), queryParam.buildFilterCondition());
            filterBuilder.buildFilter();
            qFilters = filterBuilder.getQFilters();
            // The customenable value is rewritten the same way as in getData, so the count and the
            // paged rows use matching filters.
            replaceValueWithCustomenable(qFilters);
        }
        LOGGER.info("end to translate query param.");
        // 获取分录条数
        int count = RoleMemberAssignServiceHelper.getUserCountByRole(getRoleId(), qFilters);
        LOGGER.info("end to get row count: {}.", count);
        return count;
    }

    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        // startIndex and endIndex are not used for the query; the page comes from the grid state's
        // current page index and page size.
        List<DynamicObject> items = getData(getEntryState().getCurrentPageIndex(),  this.getEntryState().getPageRows());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // An empty page empties the model's memberentry collection, as the grid shows no rows.
        if (!items.isEmpty()) {
            DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(MEMBERENTRY);
            // Clearing before adding makes the model hold only the current page's rows.
            dynamicObjects.clear();
            dynamicObjects.addAll(items);
        } else {
            dataEntity.getDynamicObjectCollection(MEMBERENTRY).clear();
        }
        // The start row index and page size are recorded on the data entity state for this entry
        // key, alongside the rows just loaded.
        dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startIndex);
        dataEntity.getDataEntityState().setEntryPageSize(getKey(), getEntryState().getPageRows());
        return items.toArray(new DynamicObject[0]);
    }

    /**
     * Always true, so setPageRows always passes the new size to the base grid.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    /**
     * 获取當前數據
     * @param pageIndex 当前页码
     * @param pageRows 每页行数
     * @return 按条件从数据库从查询
     */
    private List<DynamicObject> getData(int pageIndex, int pageRows) {
        List<QFilter> qFilters = new ArrayList<>();
        // 排序条件
        String orderBy = null;
        // pageCache中获取数据
        EntryQueryParam queryParam = getPageCacheQueryParam();
        if (null != queryParam) {
            // 翻译过滤条件字段
            translateQueryParam(queryParam);
            // 通过HR框架生成过滤器
            FilterBuilder filterBuilder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType("hrcs_userrolerelat"), queryParam.buildFilterCondition());
            filterBuilder.buildFilter();
            qFilters = filterBuilder.getQFilters();
            replaceValueWithCustomenable(qFilters);
            // 排序(先排序，后分页)
            orderBy = queryParam.getSortItems().stream().filter(it -> 0 != it.getSortStyle()).map(it -> it.getSortColumnName() + " "
                + (it.getSortStyle() == 1 ? "ASC" : "DESC")).collect(Collectors.joining(","));
        }
        // 翻页插件传入的pageIndex是从1开始的，此处需要从0开始
        pageIndex = pageIndex - 1;
        LOGGER.info("start get user info by role with params qfilters: {} pageIndex: {} pageSize: {}.", qFilters, pageIndex, pageRows);
        // 查询数据
        DynamicObject[] relations = RoleMemberAssignServiceHelper.getUserInfoByRole(getRoleId(), qFilters, orderBy, pageIndex, pageRows);
        LOGGER.info("end get user info by role with results size: {}.", relations.length);
        List<DynamicObject> items = new ArrayList<>();
        // One helper creates blank memberentry rows; the other creates a blank bos_user object for
        // relations without a user.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolememassign");
        HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
        // i counts only rows actually added, so seq numbers stay consecutive even when a relation
        // is skipped.
        int i = 0;
        if (!ObjectUtils.isEmpty(relations)) {
            for (DynamicObject dynamicObject : relations) {
                DynamicObject item = serviceHelper.generateEmptyEntryDynamicObject(MEMBERENTRY);
                DynamicObject tempUserDynamicObject =
                    Optional.ofNullable(dynamicObject.getDynamicObject("user")).orElseGet(userServiceHelper::generateEmptyDynamicObject);
                DynamicObject tempPermDynamicObject = dynamicObject.getDynamicObject("permfile");
                // Relations without a permfile are dropped, so a page can hold fewer rows than
                // pageRows.
                if (Objects.isNull(tempPermDynamicObject)) {
                    continue;
                }
                item.set("picturefield", tempUserDynamicObject.getString("picturefield"));
                item.set("membername", tempUserDynamicObject.getLocaleString("name"));
                item.set("membernumber", tempUserDynamicObject.getString("number"));
                item.set("isforbidden", tempUserDynamicObject.getString("isforbidden"));
                item.set("userrolerelateid", dynamicObject.getLong("id"));
                item.set("permfileid", tempPermDynamicObject.getLong("id"));
                item.set("hrbu", tempPermDynamicObject.getLocaleString("org.name"));
                item.set("dataproperty", dynamicObject.getString("customenable"));
                item.set("scheme", dynamicObject.get("scheme"));
                item.set("createtime", dynamicObject.getDate("createtime"));
                item.set("creatorname", dynamicObject.getString("creator.name"));
                item.set("validstart", dynamicObject.getDate("validstart"));
                item.set("validend", dynamicObject.getDate("validend"));
                // seq is the 1-based position across all pages. Example: pageIndex 2 (already made
                // 0-based, so the third page), pageRows 20 and i 0 give 2 * 20 + 0 + 1 = 41.
                item.set("seq", pageIndex * pageRows + i + 1);
                String sourceType = dynamicObject.getString("sourcetype");
                item.set("sourcetype", sourceType);
                // Source type "3" links the row to the relation's initrecord as an
                // hrcs_perminitrecord, and "4" links it to the relation's scheme as an
                // hrcs_dynascheme. Any other type leaves sourcebdtype and sourcebd unset.
                if (HRStringUtils.equals(sourceType, "3")) {
                    item.set("sourcebdtype", "hrcs_perminitrecord");
                    item.set("sourcebd", dynamicObject.get("initrecord"));
                } else if (HRStringUtils.equals(sourceType, "4")) {
                    item.set("sourcebdtype", "hrcs_dynascheme");
                    item.set("sourcebd", dynamicObject.get("scheme"));
                }
                items.add(item);
                i += 1;
            }
        }
        return items;
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = getEntryState();
        // onFetchPageData always returns true here, so the new size always reaches
        // super.setPageRows.
        if (onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            super.setPageRows(rows);
        }
    }

    /**
     * pageCache中获取数据过滤条件
     * @return EntryQueryParam 实体
     */
    private EntryQueryParam getPageCacheQueryParam() {
        IPageCache pageCache = getView().getPageCache();
        String paramJson = pageCache.get(getPageCacheQueryParamKey());
        // A missing cache entry yields null, which both callers treat as no filtering and no
        // sorting.
        return paramJson == null ? null : SerializationUtils.fromJsonString(paramJson, EntryQueryParam.class);
    }

    /**
     * 分录过滤条件缓存key
     * @return 过滤条件在PageCache中key
     */
    private String getPageCacheQueryParamKey() {
        // Must match the key under which the entry's query param is stored, or
        // getPageCacheQueryParam finds nothing.
        return "entryQueryParam." + getEntryKey();
    }

    /**
     * 过滤条件中 姓名、用户编码、HR业务单元 字段翻译
     * @param queryParam 过滤条件
     */
    private void translateQueryParam(EntryQueryParam queryParam) {
        LOGGER.info("Got original query param: {}.", queryParam);
        try {
            for (EntryFilterItemInfo item : queryParam.getFilterItems()) {
                // Filter names found in PROP_NAME are replaced with entity property paths; the
                // date and boolean checks below then see the replaced name.
                String realPropName = PROP_NAME.get(item.getPropName());
                if (HRStringUtils.isNotEmpty(realPropName)) {
                    item.setPropName(realPropName);
                }
                // 有效期-》启用时间
                if ("validstart".equals(item.getPropName())) {
                    // For validstart, only compare types "1" and "67" have their date strings
                    // parsed and reformatted; other compare types keep the value as given.
                    // Non-string list elements are left as they are.
                    if ("1".equals(item.getCompareType()) || "67".equals(item.getCompareType())) {
                        Object itemValue = item.getValue();
                        if (itemValue instanceof String) {
                            item.setValue(HRDateTimeUtils.format(KDDateUtils.parseDate((String)itemValue)));
                        } else if (itemValue instanceof List) {
                            item.setValue(
                                ((List<?>)itemValue).stream().map(it -> it instanceof String ? HRDateTimeUtils.format(KDDateUtils.parseDate((String)it)) : it)
                                    .collect(Collectors.toList()));
                        }
                    }
                } else if ("validend".equals(item.getPropName())) {
                    // 有效期-》过期时间
                    Object itemValue = item.getValue();
                    if (itemValue instanceof String) {
                        // validend dates are moved to the last second of the given day by adding
                        // one day and subtracting one second, so a date parsed as midnight of day
                        // D becomes 23:59:59 of day D. This is applied whatever the compare type.
                        item.setValue(HRDateTimeUtils.format(KDDateUtils.addSeconds(KDDateUtils.addDays(KDDateUtils.parseDate((String)itemValue), 1), -1)));
                    } else if (itemValue instanceof List) {
                        item.setValue(((List<?>)itemValue).stream()
                            .map(it -> it instanceof String ? HRDateTimeUtils.format(KDDateUtils.addSeconds(KDDateUtils.addDays(KDDateUtils.parseDate((String)it), 1), -1)) : it)
                            .collect(Collectors.toList()));
                    }
                }
                // 布尔值字符串 false/true 替换为 0/1
                Object itemValue = item.getValue();
                // Runs on every filter item after the date handling. The strings "false" and
                // "true" become "0" and "1"; other strings and non-string values are unchanged.
                if (itemValue instanceof String) {
                    if (HRStringUtils.equals("false", (String)itemValue)) {
                        item.setValue("0");
                    } else if (HRStringUtils.equals("true", (String)itemValue)) {
                        item.setValue("1");
                    }
                } else if (itemValue instanceof List) {
                    item.setValue(((List<?>)itemValue).stream().map(it -> {
                        if (it instanceof String) {
                            if (HRStringUtils.equals("false", (String)it)) {
                                return "0";
                            } else if (HRStringUtils.equals("true", (String)it)) {
                                return "1";
                            }
                        }
                        return it;
                    }).collect(Collectors.toList()));
                }
            }
            // 替换排序字段名称
            for (EntrySortItemInfo item : queryParam.getSortItems()) {
                // Sort column names are mapped the same way; unmapped names are kept as they are.
                item.setSortColumnName(PROP_NAME.getOrDefault(item.getSortColumnName(), item.getSortColumnName()));
            }
        } catch (Exception exception) {
            // A failure partway through leaves queryParam partly translated and is only logged;
            // callers still build filters from it.
            LOGGER.info("translateQueryParam error.", exception);
        }
        LOGGER.info("Got latest query param: {}.", queryParam);
    }

    /**
     * 获取角色主键
     * @return 角色主键
     */
    private String getRoleId() {
        String roleId = (String)getView().getFormShowParameter().getCustomParam("roleId");
        // An empty or missing roleId custom parameter falls back to a fixed constant id, so the
        // count and the query always receive a role id.
        return HRStringUtils.isEmpty(roleId) ? "1=UYGP=CQ7+O" : roleId;
    }

    /**
     * 过滤器中的状态由自定义转翻译为数据库保存值
     * @param qFilterList 过滤器
     */
    private void replaceValueWithCustomenable(List<QFilter> qFilterList) {
        for (QFilter qFilter : qFilterList) {
            // For customenable filters, the value's string form has every comma removed. Example:
            // a value whose string is "1,2" becomes "12".
            if ("customenable".equals(qFilter.getProperty())) {
                qFilter.__setValue(qFilter.getValue().toString().replaceAll(",", ""));
            }
        }
    }

}

/*
 * Builds MemberRoleSheet records for a permission-initialization spreadsheet. Each record covers a
 * user's hold on a role: the business functions the role grants, the data and structure dimensions
 * with resolved value names and codes, the business-unit organizations, the data rules, the
 * base-data rules and the field permissions. getRoleMemberByRoleIds and getRoleMemberByPermFileIds
 * load user-role relation rows, and doGetRoleMember turns them into sheets carrying rules and
 * field permissions. It then hands them to getRole, which adds functions, dimensions and business
 * units. Progress goes to a caller-supplied consumer as (message, total 100, current) triples,
 * rising from 5 to 20, 30 and 40, then across the remaining 50 points as members are processed.
 * queryStructProConfig, getEmptyStructProject and splitByChunkSize supply structure-project names
 * for org-team dimensions that have no stored structure values.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化帮助类
 */
public class PermHelper {

    /**
     * Shared logger; several steps below dump whole lookup maps at info level, so large role sets
     * produce large log lines.
     */
    private final static Log LOGGER = LogFactory.getLog(PermHelper.class);


    /**
     * Overload that keeps generateForEmptyDimGroup set to true; the two flags are explained on the
     * four-argument overload.
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue) {
        return getRole(feedbackProgress, memberRoleSheetList, queryDimValue, true);
    }

    /**
     * Fills each MemberRoleSheet in place and returns the enriched sheets in input order.
     * queryDimValue decides whether dimension group entries are read and their values resolved to
     * names and codes. generateForEmptyDimGroup decides whether members without a relation id get
     * an empty placeholder group instead of the stored role-level group. When both flags are true,
     * business units come from hrcs_userrole per member relation; otherwise they come from
     * hrcs_rolebu per role. doGetRoleMember calls this with both flags true.
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue,
                                                boolean generateForEmptyDimGroup) {
        // 设置角色，业务单元
        // 设置数据维度和结构维度，维度值
        // 1、查询角色权限
        // 2、查询角色数据维度，结构维度
        // 3、查询业务单元
        // 4、拼装结果集
        Set<String> roleIds = memberRoleSheetList.stream()
                .map(MemberRoleSheet::getRoleId)
                .collect(Collectors.toSet());
        //先查询角色对应的权限
        Map<String, Set<Long>> hrFunMap = Arrays.stream(PermDBServiceHelper.roleBucafuncDBService.query("role,hrbucafunc",
                new QFilter[]{
                        new QFilter("role", QCP.in, roleIds)
                }))
                .map(row -> Pair.of(row.getString("role"), row.getLong("hrbucafunc")))
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toSet())));

        // All function ids across all roles are gathered so their names come back from a single
        // hbss_hrbucafunc query instead of one query per role.
        Set<Long> allFunIds = hrFunMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        HRBaseServiceHelper hrFunHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        // If an id repeats, the merge function keeps the later name; a function id with no
        // matching row later yields a FunctionType with a null name.
        Map<Long, String> allFunMap = Arrays.stream(hrFunHelper.query("id,name",
                        new QFilter[]{
                                new QFilter("id", QCP.in, allFunIds)
                        }))
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("name"), (oldValue, newValue) -> newValue));
        // Dumps both maps, so the log line grows with the number of roles and functions.
        LOGGER.info("Got role data with hrFunMap: {}, allFunMap: {}.", hrFunMap, allFunMap);
        // The first progress checkpoint after function lookup reports 30 of 100; the message key
        // and module name are shared by every progress call in this class.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62",
                "hrmp-hrcs-formplugin", new Object[0]), 100L, 30L));

        // 设置成员-角色下的hrFun
        // key:roleId, value:FuncType
        Map<String, Set<MemberRoleSheet.FunctionType>> roleFunMap = hrFunMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().stream()
                                .map(funId -> new MemberRoleSheet.FunctionType(funId, allFunMap.get(funId),
                                        new HashSet<>(), new ArrayList<>()))
                                .collect(Collectors.toSet()),
                        (oldValue, newValue) -> oldValue));

        // Helper for the role-to-function-to-dimension rows, queried in batches below and grouped
        // by role and function.
        HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Helper for the role-level business-unit rows, read only when the per-user business-unit
        // table is not used.
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");

        // Each member gets its own cloned function set, so the dims and business units set per
        // member later do not leak into other members holding the same role. The (roleId,
        // functionId) pairs produced here drive the batched dimension queries. The same pair
        // appears once for every member holding that role.
        List<Pair<String, Long>> roleDimensionFilterList = memberRoleSheetList.stream()
                .flatMap(role -> {
                    // A role with no granted function gets an empty set, so its members get an
                    // empty, non-null function set and no dimensions.
                    Set<MemberRoleSheet.FunctionType> roleFunSet = roleFunMap
                            .getOrDefault(role.getRoleId(), new HashSet<>());
                    // The clone gives the member independent FunctionType objects; the shared
                    // objects in roleFunMap are only used as templates.
                    role.setFuns(roleFunSet.stream().map(MemberRoleSheet.FunctionType::clone).collect(Collectors.toSet()));
                    // One pair per (role, function), later turned into one OR branch of the
                    // dimension filter.
                    return roleFunSet.stream().map(fun -> Pair.of(role.getRoleId(), fun.getId()));
                }).collect(Collectors.toList());

        //用户角色业务单元关系
        HRBaseServiceHelper userRoleBuHelper = new HRBaseServiceHelper("hrcs_userrole");

        // Only the size is logged, because the pair list can be long when many members share
        // roles.
        LOGGER.info("Got role dimension filter str size: {}.", roleDimensionFilterList.size());
        // Both maps are keyed "roleId#functionId", the same key built per function in the
        // enrichment loop below. A key repeated across batches is simply overwritten with an equal
        // group of rows.
        Map<String, List<DynamicObject>> roleDimensionMap = new HashMap<>();
        // Stays empty when both flags are true, because business units are then taken from
        // hrcs_userrole instead.
        Map<String, List<DynamicObject>> roleBuMap = new HashMap<>();

        // Pairs are queried in batches of 100 to keep each OR filter bounded; for example, 250
        // pairs give three queries of 100, 100 and 50 pairs.
        Lists.partition(roleDimensionFilterList, 100).forEach(roleDimensionFilterItem -> {
            // Builds (role = r AND function = f) OR ... for the batch; the "1!=1" fallback would
            // only apply to an empty batch and then matches no rows.
            QFilter roleDimensionFilter = roleDimensionFilterItem.stream()
                    .map(fl -> new QFilter("role.id", QCP.equals, fl.getKey())
                            .and(new QFilter("bucafunc.id", QCP.equals, fl.getValue())))
                    .reduce((acc, item) -> acc.or(item))
                    .orElse(QFilter.of("1!=1"));
            // Rows carry the dimension's id, name, number, enable flag and data source, grouped so
            // each (role, function) key lists its dimensions.
            roleDimensionMap.putAll(Arrays.stream(roleDimensionHelper.query("role.id,bucafunc.id,dimension.id,dimension.name,dimension.number,dimension.enable,dimension.datasource,entry.entitytype",
                            new QFilter[]{roleDimensionFilter}))
                    .collect(Collectors.groupingBy(row -> row.getString("role.id") + "#" + row.getString("bucafunc.id"))));
            // Role-level business units are loaded only when they will be used, which is whenever
            // the two flags are not both true.
            if (!queryDimValue || !generateForEmptyDimGroup) {
                QFilter roleBuFilter = roleDimensionFilterItem.stream()
                        .map(fl -> new QFilter("role", QCP.equals, fl.getKey())
                                .and(new QFilter("hrbucafunc", QCP.equals, fl.getValue())))
                        .reduce((acc, item) -> acc.or(item))
                        .orElse(QFilter.of("1!=1"));
                // Same OR pattern as the dimension filter, but on this table's own field names
                // role and hrbucafunc; rows are grouped under the same "roleId#functionId" key.
                roleBuMap.putAll(Arrays.stream(roleBuHelper.query("org.id,org.name,org.number,role,hrbucafunc,containssub",
                        new QFilter[]{roleBuFilter}))
                        .collect(Collectors.groupingBy(row -> row.getString("role") + "#" + row.getString("hrbucafunc"))));
            }
        });
        // Second checkpoint: 40 of 100 once all batched lookups are finished.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62",
                "hrmp-hrcs-formplugin", new Object[0]), 100L, 40L));
        // Logs the full dimension and business-unit maps.
        LOGGER.info("Got role data with roleDimensionMap: {}, roleBuMap: {}.", roleDimensionMap, roleBuMap);

        // Counts the members that hold a function set; this sets how the remaining 50 progress
        // points are shared out.
        long memberCount = memberRoleSheetList.stream().filter(role -> Objects.nonNull(role.getFuns())).count();
        // Each member advances progress by 50 divided by memberCount, to five decimal places. For
        // example, 200 members give 0.25 each, so the 80th member reports 40 + 20 = 60. A count of
        // zero gives 0 and avoids division by zero.
        BigDecimal perItemCount = memberCount > 0
                ? new BigDecimal(50).divide(new BigDecimal(memberCount), 5, RoundingMode.HALF_DOWN)
                : new BigDecimal(0);

        // A 1-based counter shared across the stream so each processed member reports its own
        // progress step.
        AtomicInteger index = new AtomicInteger(1);
        LOGGER.info("start.");
        // Cache of structure-project configurations keyed "entityTypeId#propKey". It is loaded on
        // the first org-team dimension that has no stored structure-project entries.
        HashMap<String, Map<String, Object>> structProConfigMap = new HashMap<>(16);
        // Guard making the queryStructProConfig load happen at most once per getRole call.
        AtomicBoolean initEmptyStructConfig = new AtomicBoolean(false);
        // Dynamic-condition id to name, and below to number; used for dimension values whose
        // valtype is "2".
        Map<Long, String> allDynaCondNameMap = PermInitServiceHelper.getAllDynaCondNameMap();
        Map<Long, String> allDynaCondMapIdNumber = PermInitServiceHelper.getAllDynaCondMapIdNumber();
        LOGGER.info("end.");
        // Relation ids and function ids are collected only when both flags are true. Otherwise the
        // lists stay empty and the hrcs_userrole load below filters on empty in-lists.
        List<Long> memberRoleRelateIdList = Lists.newArrayListWithExpectedSize(memberRoleSheetList.size());
        List<Long> funcIdList = Lists.newArrayListWithExpectedSize(memberRoleSheetList.size());
        // Adds every member's relation id once and each of its function ids, so funcIdList may
        // repeat ids shared by several members.
        memberRoleSheetList.stream().filter(role -> Objects.nonNull(role.getFuns())).forEach(role -> {
            if (generateForEmptyDimGroup && queryDimValue) {
                memberRoleRelateIdList.add(role.getMemberRoleRelateId());
                role.getFuns().forEach(fun -> {
                    funcIdList.add(fun.getId());
                });
            }
        });
        // One load for all members at once. The two in-filters are independent, so a row may pair
        // one member's relation with another member's function; the per-member function comparison
        // further down keeps only matching rows.
        DynamicObject[] userRoleBus = userRoleBuHelper.load("org.number,org.name,includesuborg,userrolerealt.id,bucafunc", new QFilter[]{
                new QFilter("userrolerealt.id", QCP.in, memberRoleRelateIdList),
                new QFilter("bucafunc", QCP.in, funcIdList),
        });
        // Groups per-user business-unit rows by relation id so each member finds its own rows
        // directly.
        Map<Long, List<DynamicObject>> userRoleBuMap = Arrays.stream(userRoleBus).collect(Collectors.groupingBy(ur -> ur.getLong("userrolerealt.id")));
        // peek does all per-member enrichment as a side effect while the list is collected; the
        // returned list holds the same MemberRoleSheet objects that were passed in.
        return memberRoleSheetList.stream().filter(role -> Objects.nonNull(role.getFuns())).peek(role -> {
            // Reports 40 plus this member's share; intValue truncates, so several members in a row
            // can report the same percentage.
            feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62",
                    "hrmp-hrcs-formplugin", new Object[0]), 100L, 40L + perItemCount.multiply(new BigDecimal(index.getAndIncrement())).intValue()));

            role.getFuns().forEach(fun -> {
                // Same "roleId#functionId" key used to build roleDimensionMap and roleBuMap.
                String key = role.getRoleId() + "#" + fun.getId();
                // Holds the id of the first user-level dimension group found for this function; it
                // is applied afterwards to dims left with a zero group id.
                AtomicLong defaultGroupId = new AtomicLong(0L);

                //解析出结构维度的维度值名称与编码
                List<MemberRoleSheet.Dim> dims = roleDimensionMap.getOrDefault(key, new ArrayList<>()).stream().map(dimension -> {
                    // Chooses the group rows for this dimension: user-level groups when the member
                    // has a relation; otherwise an empty placeholder or the stored role-level
                    // groups, depending on generateForEmptyDimGroup.
                    DynamicObject[] roleDimensions;
                    // A null or zero relation id means the sheet has no user-role relation, as
                    // with sheets built per role when no relations were found.
                    if (null != role.getMemberRoleRelateId() && 0L != role.getMemberRoleRelateId()) {
                        // Filters on relation, function and dimension, so the rows belong to this
                        // member, function and dimension only.
                        roleDimensions = PermDBServiceHelper.userRoleDimGrpDBService.load("id,entry.dimension,entry.structproject,entry.isall,entry.dimval,entry.valtype,entry.dynacond,entry.containssub", new QFilter[]{
                                new QFilter("userrolerelat.id", QCP.equals, role.getMemberRoleRelateId()),
                                new QFilter("bucafunc.id", QCP.equals, fun.getId()),
                                new QFilter("entry.dimension.id", QCP.equals, dimension.getLong("dimension.id"))
                        });
                        // With no user-level group, a single empty placeholder keeps the dimension
                        // in the output with no values.
                        if (roleDimensions.length == 0) {
                            roleDimensions = new DynamicObject[]{
                                    PermDBServiceHelper.userRoleDimGrpDBService.generateEmptyDynamicObject()
                            };
                        } else {
                            // Only the first group's id is kept; it becomes the fallback group id
                            // for this function's dims.
                            defaultGroupId.set(roleDimensions[0].getLong("id"));
                        }

                    } else if (generateForEmptyDimGroup) {
                        // Placeholder group for role-only sheets when empty groups are wanted, so
                        // no stored role-level values are read.
                        roleDimensions = new DynamicObject[]{
                                PermDBServiceHelper.roleDimGrpDBService.generateEmptyDynamicObject()
                        };
                    } else {
                        // Role-level groups for this role, function and dimension, used when the
                        // member has no relation and empty groups are not requested.
                        roleDimensions = PermDBServiceHelper.roleDimGrpDBService.load("id,entry.dimension,entry.structproject,entry.isall,entry.dimval,entry.valtype,entry.dynacond,entry.containssub", new QFilter[]{
                                new QFilter("role.id", QCP.equals, role.getRoleId()),
                                new QFilter("bucafunc.id", QCP.equals, fun.getId()),
                                new QFilter("entry.dimension.id", QCP.equals, dimension.getLong("dimension.id"))
                        });
                    }

                    // The first pass collects raw values per dimension id, skipping "all" entries
                    // and blank values, so names and codes can be resolved in one structDimInfo
                    // call.
                    Map<Long, List<String>> dimValueList = new HashMap<>(16);
                    // With queryDimValue false the list stays empty and no values are resolved.
                    if (queryDimValue) {
                        for (DynamicObject roleDimension : roleDimensions) {
                            DynamicObjectCollection dimensionDynamicObjectCollection = roleDimension.getDynamicObjectCollection("entry");
                            // Entries are sorted by valtype in descending string order, so for
                            // example "2" comes before "1".
                            List<DynamicObject> orderDimValEntry = dimensionDynamicObjectCollection.stream().sorted((o1, o2) -> o2.getString("valtype").compareTo(o1.getString("valtype"))).collect(Collectors.toList());
                            for (DynamicObject roleDimGroupEntry : orderDimValEntry) {
                                // A group's entry collection can hold entries of other dimensions;
                                // only entries of the current dimension count.
                                if (dimension.getLong("dimension.id") != roleDimGroupEntry.getLong("dimension.id")) {
                                    continue;
                                }
                                boolean isAll = roleDimGroupEntry.getBoolean("isall");
                                String dimVal = roleDimGroupEntry.getString("dimval");
                                // An entry flagged as covering all values, or with an empty value,
                                // needs no name lookup.
                                if (!isAll && HRStringUtils.isNotEmpty(dimVal)) {
                                    dimValueList.computeIfAbsent(roleDimGroupEntry.getLong("dimension.id"),
                                            k -> new ArrayList<>(10)).add(roleDimGroupEntry.getString("dimval"));
                                }
                            }
                        }
                    }
                    // Map<dimId, Map<dimVal, Pair<name, code>>>
                    Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);
                    // Each group row, or the placeholder, becomes one Dim, so a dimension with two
                    // user-level groups yields two Dims.
                    return Arrays.stream(roleDimensions).map(roleDimension -> {
                        // Holds (projectNumber, projectName, values) triples; it is filled only
                        // for org-team dimensions and otherwise stays empty.
                        Set<Triple<String, String, List<DimValueBean>>> structProject = new HashSet<>();
                        String dataSource = dimension.getString("dimension.datasource");
                        // Ends as the isall flag of the last matching entry in the sorted order,
                        // and false when there is none.
                        boolean isAllBean = false;
                        //通用维度处理
                        List<DimValueBean> dimValueBeans = new ArrayList<>();
                        // Working list of every matching entry, including all-flag entries and
                        // entries with empty values.
                        List<DimValueBean> dimValueBeanList = Lists.newArrayListWithCapacity(16);
                        LOGGER.info("Got role dim data with role-id: {}, func-id: {}, dimension-id: {}, role-dimension: {}.", role.getRoleId(), fun.getId(),
                                dimension.getLong("dimension.id"), roleDimension);
                        // With queryDimValue false the Dim carries only the dimension's identity
                        // and metadata, with an empty value list.
                        if (queryDimValue) {
                            DynamicObjectCollection dimensionDynamicObjectCollection = roleDimension.getDynamicObjectCollection("entry");
                            List<DynamicObject> orderDimValEntry = dimensionDynamicObjectCollection.stream().sorted((o1, o2) -> o2.getString("valtype").compareTo(o1.getString("valtype"))).collect(Collectors.toList());
                            for (DynamicObject roleDimGroupEntry : orderDimValEntry) {
                                if (dimension.getLong("dimension.id") != roleDimGroupEntry.getLong("dimension.id")) {
                                    continue;
                                }
                                // Overwritten for every matching entry, so the last entry after
                                // sorting decides isAllBean.
                                isAllBean = roleDimGroupEntry.getBoolean("isall");
                                String dimVal = roleDimGroupEntry.getString("dimval");
                                // The dynacond.id of the entry is carried on the bean whatever the
                                // value type.
                                DimValueBean dimValueBean = new DimValueBean(roleDimGroupEntry.getLong("dimension.id"), dimVal,
                                        roleDimGroupEntry.getString("valtype"),
                                        roleDimGroupEntry.getBoolean("containssub"),
                                        roleDimGroupEntry.getLong("dynacond.id"));
                                dimValueBeanList.add(dimValueBean);
                            }
                            for (DimValueBean dimValueBean : dimValueBeanList) {
                                String valueType = dimValueBean.getValueType();
                                // valtype "2" means dimval holds a dynamic-condition id. Its name
                                // and code come from the condition maps, so dimval must parse as a
                                // long here.
                                if (HRStringUtils.equals("2", valueType)) {
                                    dimValueBean.setDimValName(allDynaCondNameMap.get(Long.valueOf(dimValueBean.getDimVal())));
                                    dimValueBean.setDimValCode(allDynaCondMapIdNumber.get(Long.valueOf(dimValueBean.getDimVal())));
                                    continue;
                                }
                                // Other values are resolved through structDimInfo results; a value
                                // with no resolved pair keeps a null name and code.
                                Map<String, Pair<String, String>> dimValPairMap = dimValueMap.get(dimValueBean.getDimId());
                                if (null != dimValPairMap) {
                                    Pair<String, String> dimValPair = dimValPairMap.get(dimValueBean.getDimVal());
                                    if (null != dimValPair) {
                                        dimValueBean.setDimValCode(dimValPair.getValue());
                                        dimValueBean.setDimValName(dimValPair.getKey());
                                    }
                                }
                            }
                            // Org-team dimensions report their values grouped by structure project
                            // instead of as a flat list.
                            if (HRStringUtils.equals("orgteam", dataSource)) {
                                Map<String, Pair<String, String>> currentDimValueMap = dimValueMap.getOrDefault(dimension.getLong("dimension.id"), new HashMap<>(16));
                                // Keeps the entries of this dimension that name a structure
                                // project, grouped under "projectNumber#projectName" and kept in
                                // the same valtype order.
                                Map<String, List<DynamicObject>> listMap = roleDimension.getDynamicObjectCollection("entry").stream().sorted((o1, o2) -> o2.getString("valtype").compareTo(o1.getString("valtype"))).filter(roleDimGroupEntry -> roleDimGroupEntry.getLong("dimension.id") == dimension.getLong("dimension.id") && HRStringUtils.isNotEmpty(roleDimGroupEntry.getString("structproject.number"))).collect(Collectors.groupingBy(roleDimGroupEntry ->
                                        roleDimGroupEntry.getString("structproject.number") +
                                                "#" + roleDimGroupEntry.getString("structproject.name")));
                                // When no entry names a structure project, the configured projects
                                // for this role, dimension and function are listed with empty
                                // value lists.
                                if (listMap.isEmpty()) {
                                    if (!initEmptyStructConfig.get()) {
                                        LOGGER.info("Start init empyt struct config.");
                                        // Loaded once per getRole call and shared by every later
                                        // member and dimension.
                                        structProConfigMap.putAll(queryStructProConfig());
                                        initEmptyStructConfig.set(true);
                                    }
                                    // The role-level configuration is used even for members with
                                    // their own relation, because the lookup is by role, dimension
                                    // and function only.
                                    structProject = getEmptyStructProject(role.getRoleId(), dimension.getLong("dimension.id"), fun.getId(), structProConfigMap);
                                } else {
                                    LOGGER.info("currentDimValueMap: {}, listMap: {}", currentDimValueMap, listMap);
                                    // One triple per structure project, holding that project's
                                    // resolved values.
                                    structProject = listMap.entrySet().stream().map(entry -> {
                                        // The grouping key is split back into number and name.
                                        String structProjectNumber = entry.getKey().split("#")[0];
                                        String structProjectName = entry.getKey().split("#")[1];
                                        List<DimValueBean> structDimValBeans = Lists.newArrayListWithCapacity(16);
                                        for (DynamicObject dynamicObject : entry.getValue()) {
                                            String dimval = dynamicObject.getString("dimval");
                                            boolean containssub = dynamicObject.getBoolean("containssub");
                                            String valueType = dynamicObject.getString("valtype");
                                            Long dynacond = dynamicObject.getLong("dynacond.id");
                                            // Dynamic-condition values take name and code from the
                                            // condition maps, and dimVal is set to the condition
                                            // id instead of the raw text.
                                            if (HRStringUtils.equals("2", valueType)) {
                                                DimValueBean dimStructValueBean = new DimValueBean();
                                                structDimValBeans.add(dimStructValueBean);
                                                dimStructValueBean.setDimValName(allDynaCondNameMap.get(Long.valueOf(dimval)));
                                                dimStructValueBean.setDimValCode(allDynaCondMapIdNumber.get(Long.valueOf(dimval)));
                                                dimStructValueBean.setContainsSub(containssub);
                                                dimStructValueBean.setValueType(valueType);
                                                dimStructValueBean.setDynacondId(dynacond);
                                                dimStructValueBean.setDimVal(dynacond.toString());
                                            } else {
                                                // An entry without a value is skipped entirely and
                                                // adds no bean.
                                                if (null == dimval) {
                                                    continue;
                                                }
                                                // The bean is added before the lookup, so a value
                                                // that structDimInfo did not resolve still appears
                                                // as a bean with no name, code or containsSub flag.
                                                DimValueBean dimStructValueBean = new DimValueBean();
                                                structDimValBeans.add(dimStructValueBean);
                                                Pair<String, String> currentDimValPair = currentDimValueMap.get(dimval);
                                                if (currentDimValPair == null) {
                                                    continue;
                                                }
                                                dimStructValueBean.setDimValCode(currentDimValPair.getValue());
                                                dimStructValueBean.setDimValName(currentDimValPair.getKey());
                                                dimStructValueBean.setContainsSub(containssub);
                                            }
                                        }
                                        // The project's value list keeps the entries' sorted
                                        // order.
                                        return Triple.of(structProjectNumber, structProjectName, structDimValBeans);
                                    }).collect(Collectors.toSet());
                                }
                            } else {
                                // Non-org-team dimensions get every matching entry as a flat list,
                                // including entries flagged as covering all values.
                                dimValueBeans.addAll(dimValueBeanList);
                            }

                        }
                        // The group id comes from the group row; a zero id is replaced below with
                        // defaultGroupId when one was found.
                        return new MemberRoleSheet.Dim(roleDimension.getLong("id"),
                                dimension.getLong("dimension.id"),
                                dimension.getString("dimension.name"),
                                dimension.getString("dimension.number"),
                                dimension.getInt("dimension.enable"),
                                dimension.getString("dimension.datasource"),
                                structProject,
                                isAllBean,
                                dimValueBeans
                        );
                    }).collect(Collectors.toList());
                }).flatMap(Collection::stream).collect(Collectors.toList());
                // Gives dims with a zero group id the first user-level group id of this function,
                // when such a group exists.
                fun.setDims(dims.stream().peek(dim -> {
                    if (dim.getGroupId() == 0 && defaultGroupId.get() != 0L) {
                        dim.setGroupId(defaultGroupId.get());
                    }
                }).collect(Collectors.toList()));
                // Chooses the business-unit source. With both flags true it uses the per-user rows
                // from hrcs_userrole; otherwise it uses the role-level rows from roleBuMap. Each
                // source yields (orgNumber, orgName, includesSub) triples.
                if (generateForEmptyDimGroup) {
                    if (queryDimValue) {
                        Set<Triple<String, String, Boolean>> buOrgs = Sets.newHashSetWithExpectedSize(8);
                        // A member with no per-user business-unit rows ends with an empty set.
                        List<DynamicObject> userRoleBuList = userRoleBuMap.get(role.getMemberRoleRelateId());
                        if (userRoleBuList != null) {
                            for (DynamicObject bu : userRoleBuList) {
                                // Keeps only rows for this function, because the batch load
                                // matched relations and functions independently.
                                if (Objects.equals(bu.getLong("bucafunc"), fun.getId())) {
                                    buOrgs.add(Triple.of(bu.getString("org.number"),
                                            bu.getString("org.name"),
                                            bu.getBoolean("includesuborg")));
                                }
                            }
                        }
                        // Set semantics drop duplicate (number, name, flag) triples.
                        fun.setBuOrgs(buOrgs);
                    } else {
                        // This branch runs when empty groups are generated but values are not
                        // queried; it uses the role-level rows and their containssub flag.
                        fun.setBuOrgs(roleBuMap.getOrDefault(key, new ArrayList<>()).stream()
                                .map(bu -> Triple.of(bu.getString("org.number"),
                                        bu.getString("org.name"),
                                        bu.getBoolean("containssub")))
                                .collect(Collectors.toSet()));
                    }
                } else {
                    // Role-level business units when empty groups are not generated; a function
                    // without rows gets an empty set.
                    fun.setBuOrgs(roleBuMap.getOrDefault(key, new ArrayList<>()).stream()
                            .map(bu -> Triple.of(bu.getString("org.number"),
                                    bu.getString("org.name"),
                                    bu.getBoolean("containssub")))
                            .collect(Collectors.toSet()));
                }

            });
        }).collect(Collectors.toList());
    }

    /**
     * Exports by role. It reports 5% progress, loads the relations matching filterArr, and passes
     * roleIds on so roles without matching relations can still produce sheets.
     */
    public static List<MemberRoleSheet> getRoleMemberByRoleIds(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                               Object[] roleIds, QFilter[] filterArr) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62",
                "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        // The filter array is applied as given, so the caller decides which relations are
        // included.
        DynamicObject[] userRoleRelates = getUserRelatesByRoleIds(filterArr);
        //hrcs_userrolerelat
        LOGGER.info("Got user role relation ids: {}.",
                Arrays.stream(userRoleRelates).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
        // roleIds is used only when no relation matched the filters.
        return doGetRoleMember(feedbackProgress, userRoleRelates, roleIds);
    }

    /**
     * Exports by permission file; the role ids are taken from the relations found, so when none
     * match, the role list is empty and so is the result.
     */
    public static List<MemberRoleSheet> getRoleMemberByPermFileIds(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                                   Object[] permFileIds) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62",
                "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        // Same columns and ordering as the role-based query, filtered on the permission file
        // instead.
        DynamicObject[] userRoleRelates = getUserRelatesByPermFields(permFileIds);
        // Role ids are deduplicated through a set before being passed on.
        String[] roleIds = Arrays.stream(userRoleRelates)
                .map(row -> row.getString("role.id"))
                .collect(Collectors.toSet())
                .toArray(new String[0]);
        return doGetRoleMember(feedbackProgress, userRoleRelates, roleIds);
    }

    /**
     * Overload that matches every relation whose role is in roleIds.
     */
    public static DynamicObject[] getUserRelatesByRoleIds(Object[] roleIds) {
        return getUserRelatesByRoleIds(new QFilter[]{
                new QFilter("role.id", QCP.in, roleIds)
        });
    }

    /**
     * Reads relation rows with user, permission-file organization, role and validity columns,
     * ordered by role number and then user name, so the sheets come out grouped by role.
     */
    public static DynamicObject[] getUserRelatesByRoleIds(QFilter[] filterArr) {
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return userRoleRelateHelper.query("user.id,user.name,user.number," +
                        "permfile.org.id,permfile.org.name,permfile.org.number," +
                        "role.id,role.number,role.name,customenable,validstart,validend",
                filterArr, "role.number,user.name");
    }

    /**
     * Same columns and ordering as getUserRelatesByRoleIds, selecting relations whose permission
     * file is in permFileIds.
     */
    public static DynamicObject[] getUserRelatesByPermFields(Object[] permFileIds) {
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return userRoleRelateHelper.query(
                "user.id,user.name,user.number," +
                        "permfile.org.id,permfile.org.name,permfile.org.number," +
                        "role.id,role.number,role.name,customenable,validstart,validend",
                new QFilter[]{
                        new QFilter("permfile.id", QCP.in, permFileIds)
                }, "role.number,user.name");
    }

    /**
     * Turns relation rows into MemberRoleSheets with member, organization, role, validity, data
     * rules, base-data rules and field permissions. It then calls getRole with both flags true to
     * add functions, dimensions and business units. The rule and field tables are each read once
     * for all relations and matched per sheet by a "roleId#relationId" key.
     */
    private static List<MemberRoleSheet> doGetRoleMember(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                         DynamicObject[] userRoleRelates,
                                                         Object[] roleIds) {
        HRBaseServiceHelper userRoleDataRuleServiceHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper userRoleFieldServiceHelper = new HRBaseServiceHelper("hrcs_userfield");
        // Relation primary keys, used as the in-filter for both the rule and the field tables.
        Set<Object> userRoleRelateIds = Arrays.stream(userRoleRelates)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        // Data-rule rows per relation, carrying both the permission-item rule entries and the
        // base-data rule entries.
        DynamicObject[] userRoleDataRules = userRoleDataRuleServiceHelper.query(
                "userrolerelate.id,userrolerelate.role.id," +
                        "app,entitytype," +
                        "dataruleentry.permitem," +
                        "dataruleentry.datarule," +
                        "bddataruleentry.propkey," +
                        "bddataruleentry.propentnum," +
                        "bddataruleentry.bddatarule",
                new QFilter[]{
                        new QFilter("userrolerelate", QCP.in, userRoleRelateIds)
                });
        // Keyed "roleId#relationId", matching the key built for each sheet when rules are
        // attached.
        Map<String, List<DynamicObject>> roleDataRuleMap = Arrays.stream(userRoleDataRules)
                .collect(Collectors.groupingBy(row -> row.getString("userrolerelate.role.id")
                        + "#" + row.getString("userrolerelate.id")));
        //收集角色有内容的基础数据字段的实体编码
        Set<String> roleBaseDataRulePropEntityNumber = Arrays.stream(userRoleDataRules).flatMap(row ->
                row.getDynamicObjectCollection("bddataruleentry").stream().map(roleBaseDataRuleEntry ->
                        roleBaseDataRuleEntry.getString("propentnum"))).collect(Collectors.toSet());
        // Field-permission rows per relation, with one entry per field and its no-read and
        // no-write flags.
        DynamicObject[] userRoleFields = userRoleFieldServiceHelper.query(
                "userrolerealt.id,userrolerealt.role.id," +
                        "userrolerealt.user.id," +
                        "app,entitytype.id,entitytype.number,entitytype.name," +
                        "entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite",
                new QFilter[]{
                        new QFilter("userrolerealt", QCP.in, userRoleRelateIds)
                });
        // Same "roleId#relationId" key scheme as the data-rule map.
        Map<String, List<DynamicObject>> roleFieldMap = Arrays.stream(userRoleFields)
                .collect(Collectors.groupingBy(row -> row.getString("userrolerealt.role.id") +
                        "#" + row.getString("userrolerealt.id")));
        LOGGER.info("Got role data with roleDataRuleMap: {}, roleBaseDataRulePropEntityNumber: {}, roleFieldMap: {}.",
                roleDataRuleMap, roleBaseDataRulePropEntityNumber, roleFieldMap);

        // Entity numbers from rules and field permissions are gathered, so all entity names come
        // from one bos_entitymeta query.
        Set<String> roleDataRuleAppIds = new HashSet<>(16);
        Set<String> roleDataRuleEntityNumbers = new HashSet<>(16);
        Arrays.stream(userRoleDataRules).forEach(row -> {
            roleDataRuleAppIds.add(row.getString("app.id"));
            roleDataRuleEntityNumbers.add(row.getString("entitytype.id"));
        });
        Arrays.stream(userRoleFields).forEach(row -> {
            roleDataRuleAppIds.add(row.getString("app.id"));
            roleDataRuleEntityNumbers.add(row.getString("entitytype.id"));
        });
        //添加基础数据字段的实体编码
        roleDataRuleEntityNumbers.addAll(roleBaseDataRulePropEntityNumber);
        HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper("bos_entitymeta");
        // Entity number to metadata row; on duplicate numbers the first row is kept.
        Map<String, DynamicObject> roleDataRuleEntityMap = Arrays.stream(entityServiceHelper.query("number,name",
                new QFilter[]{
                        new QFilter("number", QCP.in, roleDataRuleEntityNumbers)
                }))
                .collect(Collectors.toMap(row -> row.getString("number"), row -> row, (oldValue, newValue) -> oldValue));
        LOGGER.info("Got role data with roleDataRuleEntityNumbers: {}, roleDataRuleEntityMap: {}, roleDataRuleAppIds: {}.",
                roleDataRuleEntityNumbers, roleDataRuleEntityMap, roleDataRuleAppIds);

        // With no relations, one empty relation is built for each requested role. Each role then
        // still produces a sheet carrying role data but no member, organization or rules.
        if (userRoleRelates.length == 0) {
            HRBaseServiceHelper userRoleRelateServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject[] roles = roleServiceHelper.query("id,number,name",
                    new QFilter[]{
                            new QFilter("id", QCP.in, roleIds)
                    });
            // The array is replaced, so the sheet-building step below handles real and built
            // relations the same way.
            userRoleRelates = new DynamicObject[roles.length];
            for (int roleIndex = 0; roleIndex < roles.length; roleIndex++) {
                userRoleRelates[roleIndex] = userRoleRelateServiceHelper.generateEmptyDynamicObject();
                // Only the role reference is set; user, organization and validity fields stay
                // empty on these built rows.
                userRoleRelates[roleIndex].set("role", roles[roleIndex]);
            }
        }
        // Third checkpoint: 20 of 100 after rules and field permissions are loaded.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62",
                "hrmp-hrcs-formplugin", new Object[0]), 100L, 20L));
        // One sheet per relation row, in the query's role-then-user order.
        List<MemberRoleSheet> memberRoleSheetList = Arrays.stream(userRoleRelates)
                .map(userRoleRelate -> {
                    MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
                    memberRoleSheet.setMemberId(userRoleRelate.getString("user.id"));
                    memberRoleSheet.setMemberNumber(userRoleRelate.getString("user.number"));
                    memberRoleSheet.setMemberName(userRoleRelate.getString("user.name"));
                    memberRoleSheet.setOrgId(userRoleRelate.getString("permfile.org.id"));
                    memberRoleSheet.setOrgNumber(userRoleRelate.getString("permfile.org.number"));
                    memberRoleSheet.setOrgName(userRoleRelate.getString("permfile.org.name"));
                    memberRoleSheet.setRoleId(userRoleRelate.getString("role.id"));
                    memberRoleSheet.setRoleNumber(userRoleRelate.getString("role.number"));
                    memberRoleSheet.setRoleName(userRoleRelate.getString("role.name"));
                    // Used as half of the rule and field lookup key and by getRole to choose
                    // between user-level and role-level dimension groups.
                    memberRoleSheet.setMemberRoleRelateId(userRoleRelate.getLong("id"));

                    memberRoleSheet.setValidStart(userRoleRelate.getDate("validstart"));
                    memberRoleSheet.setValidEnd(userRoleRelate.getDate("validend"));
                    memberRoleSheet.setCustomEnable(userRoleRelate.getString("customenable"));

                    // Sheets without any data-rule row keep whatever data-rule sets
                    // MemberRoleSheet starts with.
                    Optional.ofNullable(roleDataRuleMap.get(memberRoleSheet.getRoleId() + "#"
                                    + memberRoleSheet.getMemberRoleRelateId()))
                            .ifPresent(roleDataRules -> {
                                // All rules of every data-rule row for this relation are merged
                                // into one set per sheet.
                                Set<MemberRoleSheet.DataRule> allMemberDataRules = new HashSet<>(16);
                                Set<MemberRoleSheet.BaseDataRule> allMemberBaseDataRules = new HashSet<>(16);

                                roleDataRules.forEach(roleDataRule -> {
                                    String appNumber = roleDataRule.getString("app.number");
                                    String appName = roleDataRule.getString("app.name");
                                    String entityNumber = roleDataRule.getString("entitytype.id");
                                    //跳过没有实体编码的数据规则
                                    if (HRStringUtils.isEmpty(entityNumber)) {
                                        // Returning from the lambda skips only this rule row, like
                                        // a continue.
                                        return;
                                    }
                                    // The entity name comes from the shared metadata map built
                                    // above.
                                    String entityName = roleDataRuleEntityMap.get(entityNumber).getString("name");
                                    Set<MemberRoleSheet.DataRule> memberDataRules = roleDataRule
                                            .getDynamicObjectCollection("dataruleentry")
                                            .stream()
                                            .map(roleDataRuleEntry -> {
                                                DynamicObject permItem = roleDataRuleEntry.getDynamicObject("permitem");
                                                DynamicObject dataRule = roleDataRuleEntry.getDynamicObject("datarule");
                                                // A missing data rule gives empty number and name
                                                // strings rather than nulls.
                                                return new MemberRoleSheet.DataRule(
                                                        appNumber,
                                                        appName,
                                                        entityNumber,
                                                        entityName,
                                                        permItem.getString("id"),
                                                        permItem.getString("number"),
                                                        permItem.getString("name"),
                                                        Optional.ofNullable(dataRule).map(dr -> dr.getString("number")).orElse(""),
                                                        Optional.ofNullable(dataRule).map(dr -> dr.getString("name")).orElse("")
                                                );
                                            }).collect(Collectors.toSet());


                                    // Only base-data entries that name a rule become BaseDataRule
                                    // objects.
                                    Set<MemberRoleSheet.BaseDataRule> memberBaseDataRules = roleDataRule
                                            .getDynamicObjectCollection("bddataruleentry")
                                            .stream()
                                            .filter(roleBaseDataRuleEntry -> null !=
                                                    roleBaseDataRuleEntry.getDynamicObject("bddatarule")
                                            ).map(roleBaseDataRuleEntry -> {
                                                DynamicObject dataRule = roleBaseDataRuleEntry.getDynamicObject("bddatarule");
                                                return new MemberRoleSheet.BaseDataRule(
                                                        appNumber,
                                                        appName,
                                                        entityNumber,
                                                        entityName,
                                                        roleBaseDataRuleEntry.getString("propkey"),
                                                        roleDataRuleEntityMap.get(roleBaseDataRuleEntry.getString("propentnum")).getString("name"),
                                                        Optional.ofNullable(dataRule).map(dr -> dr.getString("number")).orElse(""),
                                                        Optional.ofNullable(dataRule).map(dr -> dr.getString("name")).orElse("")
                                                );
                                            }).collect(Collectors.toSet());
                                    allMemberDataRules.addAll(memberDataRules);
                                    allMemberBaseDataRules.addAll(memberBaseDataRules);
                                });
                                memberRoleSheet.setDataRules(allMemberDataRules);
                                memberRoleSheet.setBaseDataRules(allMemberBaseDataRules);
                            });
                    // Field permissions are attached only when the relation has field rows.
                    Optional.ofNullable(roleFieldMap.get(memberRoleSheet.getRoleId() + "#"
                                    + memberRoleSheet.getMemberRoleRelateId()))
                            .ifPresent(roleFields -> {
                                Set<MemberRoleSheet.FieldPerm> allMemberFieldPerms = new HashSet<>(16);
                                roleFields.forEach(roleField -> {
                                    String appNumber = roleField.getString("app.number");
                                    String appName = roleField.getString("app.name");
                                    String entityNumber = roleField.getString("entitytype.id");
                                    String entityName = roleDataRuleEntityMap.get(entityNumber).getString("name");
                                    // A query service is created for each field row to read the
                                    // entity's field list.
                                    ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
                                    // Maps field id to display name from the entity metadata. The
                                    // reduce accumulates into one shared HashMap, which relies on
                                    // the stream being sequential.
                                    Map<String, String> fieldNameMap = (Map) customQuery
                                            .parseProperty(EntityMetadataCache.getDataEntityType(entityNumber))
                                            .stream()
                                            .reduce(new HashMap<>(), (acc, item) -> {
                                                acc.put((String) item.get("field_id"), (String) item.get("field_name"));
                                                return acc;
                                            });

                                    Set<MemberRoleSheet.FieldPerm> memberFieldPerms = roleField
                                            .getDynamicObjectCollection("entryentity")
                                            .stream()
                                            .map(fieldPermEntry -> {
                                                String fieldNumber = fieldPermEntry.getString("fieldname");
                                                // A field missing from the metadata gets an empty
                                                // display name.
                                                String fieldName = fieldNameMap.getOrDefault(fieldNumber, "");
                                                boolean noView = fieldPermEntry.getBoolean("isbanread");
                                                boolean noEdit = fieldPermEntry.getBoolean("isbanwrite");
                                                return new MemberRoleSheet.FieldPerm(appNumber, appName,
                                                        entityNumber, entityName, fieldNumber, fieldName,
                                                        noView, noEdit);
                                            }).collect(Collectors.toSet());
                                    allMemberFieldPerms.addAll(memberFieldPerms);
                                });
                                memberRoleSheet.setFieldPerms(allMemberFieldPerms);
                            });
                    return memberRoleSheet;
                }).collect(Collectors.toList());
        // The three-argument overload sets both flags, so dims come from user-level groups and
        // business units from hrcs_userrole.
        return getRole(feedbackProgress, memberRoleSheetList, true);
    }

    /**
     * 查询结构配置
     */
    private static HashMap<String, Map<String, Object>> queryStructProConfig() {
        //<entitytype#propkey,整个配置>
        Object[] param = new Object[0];
        // Reads every (entity type, property key) pair; the multimap collapses duplicate pairs.
        String sql = "select fentitytypeid,fpropkey from t_hrcs_dimensionprop";
        // Entity type id to its distinct property keys.
        SetMultimap<String, String> structConfigParam = HashMultimap.create();
        DB.query(DBRoute.of("hr"), sql, param, rs -> {
            while (rs.next()) {
                structConfigParam.put(rs.getString("fentitytypeid"), rs.getString("fpropkey"));
            }
            return null;
        });
        HashMap<String, Map<String, Object>> structProConfigMap = new HashMap<>(16);
        Map<String, Set<String>> allStructConfigParam = Multimaps.asMap(structConfigParam);
        // With no configured properties the cache stays empty, and getEmptyStructProject then
        // returns empty sets.
        if (ObjectUtils.isEmpty(allStructConfigParam)) {
            return structProConfigMap;
        }
        // Sends all entity types in one batch unless there are more than 10000; then it uses a
        // tenth of the count, capped at 10000. For example, 25000 types give batches of 2500, and
        // 150000 types give batches of 10000.
        int chunkSize = allStructConfigParam.size();
        if (chunkSize > 10000) {
            chunkSize = allStructConfigParam.size() / 10;
            chunkSize = Math.min(chunkSize, 10000);
        }

        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");

        // Multimap keys() repeats an entity id once per property key, so the in-list can hold
        // duplicates.
        List<String> entityIds = new ArrayList<>(structConfigParam.keys());
        DynamicObject[] dynamicObjects = entityHelper.queryOriginalArray("id,modeltype", new QFilter[]{
                new QFilter("id", QCP.in, entityIds)
        });
        // Entity id to its row with modeltype, used to find dynamic-form entity types.
        Map<String, DynamicObject> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            entityTypeMap.put(dynamicObject.getString("id"), dynamicObject);
        }
        // Each chunk is a separate map of entity id to property keys and leads to one remote
        // service call.
        List<Map<String, Set<String>>> maps = splitByChunkSize(allStructConfigParam, chunkSize);
        for (Map<String, Set<String>> tempStructConfigMap : maps) {
            Map<String, Map<String, List<String>>> structConfigMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, Set<String>> entry : tempStructConfigMap.entrySet()) {
                HashMap<String, List<String>> config = new HashMap<>();
                List<String> properKeys = new ArrayList<>(entry.getValue());
                config.put("propkey", properKeys);
                String entityId = entry.getKey();
                // Only entity types that the metadata cache can load are put into the request sent
                // to the service.
                if (isExists(entityId)) {
                    structConfigMap.put(entityId, config);
                }
                DynamicObject entityType = entityTypeMap.get(entityId);
                if (Objects.nonNull(entityType)) {
                    // For dynamic-form entity types the config also gets baseDataType, the
                    // distinct base-data type numbers configured for the requested property keys.
                    boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityType);
                    if (isDynamicFormType) {
                        List<String> dataTypes = Arrays.stream(dynaFormCtrl.query("entryentity.propkey,entryentity.bdtype",
                                new QFilter[]{
                                        new QFilter("entitytype.id", QCP.equals, entityId),
                                        new QFilter("entryentity.propkey", QCP.in, properKeys),
                                })).flatMap(dyItems -> {
                            return dyItems.getDynamicObjectCollection("entryentity").stream().filter(dyItem -> {
                                return properKeys.contains(dyItem.getString("propkey"));
                            }).map(dyItem -> {
                                return dyItem.getString("bdtype.number");
                            }).filter(Objects::nonNull);
                        }).distinct().collect(Collectors.toList());
                        // config is the same map object already put into structConfigMap, so
                        // adding this entry afterwards still reaches the request.
                        config.put("baseDataType", dataTypes);
                    }
                }
            }
            // One call per chunk to the haos structure-project service. Each returned map has
            // entitytype and propkey entries and a structproject list, which getEmptyStructProject
            // reads.
            List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSStructProjectService", "batchQueryStructProConfig", new Object[]{structConfigMap});
            for (Map<String, Object> entry : viewUseConfig) {
                String entityType = (String) entry.get("entitytype");
                String propKey = (String) entry.get("propkey");
                // Key "entityType#propKey", the same form that getEmptyStructProject looks up; a
                // later result for the same key replaces an earlier one.
                structProConfigMap.put(entityType + "#" + propKey, entry);
            }
        }

        return structProConfigMap;
    }

    /**
     * Lists the structure projects configured for the properties linked to one role, dimension and
     * function. Each project becomes (number, name, empty list), and duplicate projects collapse
     * in the returned set.
     */
    private static Set<Triple<String, String, List<DimValueBean>>> getEmptyStructProject(String roleId, Long dimensionId, Long bucaFuncId, HashMap<String, Map<String, Object>> structProConfigMap) {
        // The three values bind in order to the placeholders of the nested select.
        Object[] param = {roleId, dimensionId, bucaFuncId};
        // Finds the dimension property rows whose fid belongs to a role-dimension row of this
        // role, dimension and function.
        String sql = "select fentitytypeid,fpropkey from t_hrcs_dimensionprop where fid in (" +
                "select fid from t_hrcs_roledimension where froleid = ? and fdimensionid = ? and fbucafuncid = ?)";
        List<Map<String, Object>> viewUseConfig = Lists.newArrayListWithCapacity(16);
        DB.query(DBRoute.of("hr"), sql, param, rs -> {
            while (rs.next()) {
                // Properties absent from the cached configuration are ignored.
                Map<String, Object> config = structProConfigMap.get(rs.getString("fentitytypeid") + "#" + rs.getString("fpropkey"));
                if (Objects.nonNull(config)) {
                    viewUseConfig.add(config);
                }
            }
            return null;
        });
        if (CollectionUtils.isNotEmpty(viewUseConfig)) {
            List<DimValueBean> emptyList = new ArrayList<>();
            // Projects without a number are dropped. Every triple shares the same empty list
            // instance.
            return viewUseConfig.stream().flatMap(structConfig -> ((List<Map<String, Object>>)
                    structConfig.get("structproject")).stream().filter(structProject -> ObjectUtils.isNotEmpty(structProject.get("number")))
                    .map(structProject -> Triple.of((String) structProject.get("number"), (String) structProject.get("name"), emptyList))).collect(Collectors.toSet());
        }
        // A fresh empty set when no configured property matched.
        return new HashSet<>();
    }

    /**
     * True when the metadata cache returns a type for the name; any exception during the lookup
     * counts as not existing.
     */
    private static boolean isExists(String entityName) {
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            if (mainType != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exp) {
            return false;
        }
    }


    /**
     * 根据长度分割Map
     *
     * @param map       待分割的Map
     * @param chunkSize 分割后每个Map的长度
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {
        // A null or empty map, or a chunk size below 1, gives an immutable empty list.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }
        int mapSize = map.size();
        // Number of chunks, rounded up; for example, 25 entries with chunk size 10 give 3.
        int groupSize = mapSize / chunkSize + (mapSize % chunkSize == 0 ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        // A map that fits in one chunk is returned as the only element, the same instance rather
        // than a copy.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }
        int count = 0;
        Map<K, V> subMap = Maps.newHashMapWithExpectedSize(chunkSize);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // Entries fill the current chunk until it holds chunkSize entries; the next entry
            // closes it and starts a new chunk with count 1.
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                list.add(subMap);
                subMap = Maps.newHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }

        }
        // The last chunk is always added. It is never empty, because this point is reached only
        // when the map has more entries than chunkSize. For example, 25 entries with size 10 give
        // chunks of 10, 10 and 5 in iteration order.
        list.add(subMap);

        return list;
    }


}

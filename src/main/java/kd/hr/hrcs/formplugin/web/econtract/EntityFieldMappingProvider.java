/*
 * Turns an in-memory list of EContEntityField objects into rows of the hrcs_entityfieldmp list,
 * applying the list's quick-search filters and paging in memory. getData filters the supplied
 * fields with decideIsShowByFilter, builds one row for each remaining field, records where the
 * preselected field number sits, and then returns the requested page. getSelectIndexStr only has a
 * value after getData has run, because getData is the only place selectIndexStr is set.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.econtract.EContEntityField;

public class EntityFieldMappingProvider extends ListDataProvider {

	private List<EContEntityField> entityFieldList;

	private boolean isClickNode;

	/**
	 * Index of the row whose number equals selectFieldNumber, counted within the filtered rows
	 * rather than within the page. It stays null when no row matches, and if several rows match,
	 * the last one wins.
	 */
	private String selectIndexStr;

	private String selectFieldNumber;

	public EntityFieldMappingProvider(List<EContEntityField> entityFieldList, boolean isClickNode,
			String selectFieldNumber) {
		this.entityFieldList = entityFieldList;
		this.isClickNode = isClickNode;
		this.selectFieldNumber = selectFieldNumber;
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		HRBaseServiceHelper mappingHelper = new HRBaseServiceHelper("hrcs_entityfieldmp");
		List<DynamicObject> totalListData = Lists.newArrayListWithCapacity(16);
		selectIndexStr = null;
		if (entityFieldList!=null && !entityFieldList.isEmpty()) {
			// 根据过滤条件进行筛选
			List<EContEntityField> filteredEntityFieldList;
			// A field is kept only if every QFilter accepts it. The loop stops at the first
			// rejection, so the filters are combined with AND.
			List<QFilter> qFilters = getQFilters();
			if (qFilters != null && !qFilters.isEmpty()) {
				filteredEntityFieldList = entityFieldList.stream().filter(entityField -> {
					boolean isShow = true;
					for (QFilter qFilter : qFilters) {
						isShow = decideIsShowByFilter(qFilter, entityField, isShow);
						if (!isShow) {
							break;
						}
					}
					return isShow;
				}).collect(Collectors.toList());
			} else {
				filteredEntityFieldList = entityFieldList;
			}
			// 生成数据
			for (int i = 0; i < filteredEntityFieldList.size(); i++) {
				EContEntityField entityField = filteredEntityFieldList.get(i);
				// generateEmptyDynamicObject is used only to get a row carrying the
				// hrcs_entityfieldmp properties; nothing is saved.
				DynamicObject row = mappingHelper.generateEmptyDynamicObject();
				row.set("number", entityField.getNumber());
				row.set("name", entityField.getLocalName());
				row.set("entityname", entityField.getEntityLongName());
				// The id column holds the whole field serialized as JSON, so a selected row
				// identifies the full field and not just its number.
				row.set("id", SerializationUtils.toJsonString(entityField));
				if (HRStringUtils.equals(row.getString("number"),
						selectFieldNumber)) {
					selectIndexStr = String.valueOf(i);
				}
				totalListData.add(row);
			}
			// When the view was opened by clicking a tree node, the page always starts at the
			// first row and the requested start is ignored.
			if (isClickNode()) {
				start = 0;
			}
			List<DynamicObject> subList = Lists.newArrayListWithCapacity(16);
			// Example with 25 rows and limit 10: start 0 gives rows 0-9. Start 20 fails this test
			// and takes the last branch, giving rows 20-24. Start 24 equals size minus 1, so only
			// row 24 is returned. A start past the last row gives an empty page.
			if (start + limit < totalListData.size()) {
				subList = totalListData.subList(start, start + limit);
			} else if (totalListData.size() - 1 == start) {
				subList.add(totalListData.get(start));
			} else if (start < totalListData.size()) {
				subList = totalListData.subList(start, totalListData.size());
			}
			DynamicObjectCollection listData = new DynamicObjectCollection();
			subList.forEach(item -> {
				listData.add(item);
			});
			// An empty page is raised as an error rather than returned as an empty list, with the
			// same message as an empty input list.
			if (listData.isEmpty()) {
				String msg = ResManager.loadKDString("未搜索到符合条件的字段。", "EntityFieldMappingProvider_0",
						"hrmp-hrcs-formplugin");
				throw new KDBizException(msg);
			} else {
				return listData;
			}

		} else {
			String msg = ResManager.loadKDString("未搜索到符合条件的字段。", "EntityFieldMappingProvider_0",
					"hrmp-hrcs-formplugin");
			throw new KDBizException(msg);
		}

	}

	/**
	 * Decides whether one field passes one quick-search filter. The filter's origin value is read
	 * as "fields#value". If the part before # names only number, the number is matched; if it
	 * names only name, the local name is matched; if it names both or neither, either property is
	 * matched. When the value holds several entries separated by the backspace character, the
	 * field passes if any entry is contained. With a single value, a mismatch sets isShow to false
	 * and a match leaves the incoming isShow unchanged.
	 */
	private boolean decideIsShowByFilter(QFilter qFilter, EContEntityField entityField, boolean isShow) {
		String originValue = (String) qFilter.getOriginValue();
		String[] filterCon = originValue.split("#");
		String value = filterCon[1];
		if (value.contains("\b")) {
			// 多个过滤值的情况
			String[] valueFinal = value.split("\b");
			for (String singleValue : valueFinal) {
				// isShow is reset before each entry, so once the loop ends it is false unless some
				// entry matched and returned early.
				isShow = false;
				if (filterCon[0].contains("number")
						&& !filterCon[0].contains("name")) {
					if (entityField.getNumber().contains(singleValue)) {
						isShow = true;
						return isShow;
					}
				} else if (!filterCon[0].contains("number")
						&& filterCon[0].contains("name")) {
					if (entityField.getLocalName().contains(singleValue)) {
						isShow = true;
						return isShow;
					}
				} else {
					if (entityField.getNumber().contains(singleValue)
							|| entityField.getLocalName().contains(singleValue)) {
						isShow = true;
						return isShow;
					}
				}
			}
		} else {
			if (filterCon[0].contains("number")
					&& !filterCon[0].contains("name")) {
				if (!entityField.getNumber().contains(value)) {
					isShow = false;
				}
			} else if (!filterCon[0].contains("number")
					&& filterCon[0].contains("name")) {
				if (!entityField.getLocalName().contains(value)) {
					isShow = false;
				}
			} else {
				// With both keywords or neither, the field is hidden only when the value appears
				// in neither the number nor the local name.
				if (!entityField.getNumber().contains(value) && !entityField.getLocalName().contains(value)) {
					isShow = false;
				}
			}
		}
		return isShow;
	}

	public boolean isClickNode() {
		return isClickNode;
	}

	public String getSelectIndexStr() {
		return selectIndexStr;
	}
}

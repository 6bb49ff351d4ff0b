/*
 * Checks an uploaded role-permission Excel workbook before import, and afterwards shows the import
 * result counts. checkTemplate streams the file once through a SheetHandler and fills the caller's
 * maps. These hold the header field list and raw header column map for each template sheet key,
 * plus the first few rows of the dimension and data-range sheets. Each template sheet that was
 * parsed is removed from sheetSet. validate compares these headers with fixed expected field sets,
 * checks dimension codes against the configured dimensions, and appends localized messages to
 * content. It reads the maps and the role-row counter that checkTemplate fills, so checkTemplate
 * must run first.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.poi.ss.util.CellReference;
import org.xml.sax.SAXException;

@ExcludeFromJacocoGeneratedReport
public final class HRPermRoleImportStartPlugin
		extends PermImportStartBasePlugin
{

	private static final Log LOGGER = LogFactory.getLog(HRPermRoleImportStartPlugin.class);

	/**
	 * Used to decide whether a sheet name belongs to the role template and to normalise sheet
	 * names.
	 */
	PermRoleInitImportService roleInitImportService = new PermRoleInitImportService();


	/**
	 * Header captions of error-reason columns; checkErrorLine strips them from collected rows so
	 * they never count as columns without a dimension header.
	 */
	private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin", new Object[0]);
	private String errCellValue2 = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin", new Object[0]);


	@Override protected void checkTemplate(String localPath, Set<String> sheetSet, Map<String, List<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap)
			throws Exception
	{
		// Declared outside the try so the finally block can close it. Only KDBizException is
		// caught and shown; any other exception reaches the caller through the throws clause.
		FileInputStream inputStream = null;
		try {
			List<Map<Integer, String>> dimList = Lists.newArrayListWithExpectedSize(16);
			List<Map<Integer, String>> dataRangeList = Lists.newArrayListWithExpectedSize(16);
			inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)));
			Map<String, String> roleTemplateNames = PermRoleTemplateFieldMap.getRoleTemplateNames();
			// A one-element array so the anonymous handler can keep the current sheet's template
			// key from row 0 and reuse it for all later rows of that sheet.
			String[] sheetKey = {""};
			new ExcelReader().read(inputStream, new SheetHandler() {
				@Override
				public void handleRow(ParsedRow row)
				{
					String sheetName = row.getSheetName();

					// Runs before the empty-row check, so the sheet key is resolved for any row
					// numbered 0 that the reader delivers, even an empty one.
					if (row.getRowNum() == 0) {
						sheetKey[0] = PermRoleTemplateFieldMap.getRoleTemplateSheetName(sheetName, roleTemplateNames);
					}

					// Sheets whose names are not in the role template are skipped entirely.
					if (!roleInitImportService.containsValue(sheetName, roleTemplateNames)) {
						return;
					}


					if (row.getData().size() == 0) {
						return;
					}
					// Row 1 holds the field keys that validate compares against the expected sets.
					if (row.getRowNum() == 1) {
						Map<Integer, String> datas = row.getData();

						// Builds a dense list from the sparse column map, inserting "" for skipped
						// columns. For example, {0:"roleNumber", 3:"roleName"} gives
						// ["roleNumber","","","roleName"]: after key 0, colNum is 1; key 3 pads
						// two blanks, sets colNum to 3, then adds the value.
						List<String> fields = new ArrayList<>(8);
						if (HRMapUtils.isNotEmpty(datas)) {
							int colNum = 0;
							for (Map.Entry<Integer, String> entry : datas.entrySet()) {
								Integer key = entry.getKey();
								if (key > colNum) {
									int nullColNum = key - colNum;
									colNum += nullColNum;
									for (int i = 0; i < nullColNum; i++) {
										fields.add("");
									}
								}

								fields.add(entry.getValue());
								colNum++;
							}
						}

						sheetFieldMap.put(sheetKey[0], fields);
						// The raw index map is kept so validate can turn a field key back into its
						// column letter.
						sheetIndexMap.put(sheetKey[0], datas);

						LOGGER.info("HRPermImportStartPlugin initFSheetData  sheetFieldMap:{}", sheetFieldMap);


					}
					// On the dimension sheet, rows 1 to 3 are collected in order, so list index 0
					// is always the header row. Row 1 also goes through the block above, and
					// sheetIndexMap is put again with the same row.
					if ("importRoleDim".equals(sheetKey[0]) && row.getRowNum() < 4) {
						if (row.getRowNum() <= 4 && row.getRowNum() > 1) {
							dimList.add(row.getData());
							sheetDimMap.put("importRoleDim", dimList);
						}
						if (row.getRowNum() == 1 ) {
							dimList.add(row.getData());
							sheetDimMap.put("importRoleDim", dimList);
							sheetIndexMap.put(sheetKey[0], row.getData());
						}
					}
					// On the data-range sheet, rows 1 to 4 are collected: the header row plus up
					// to three rows below it.
					if (row.getRowNum() < 5 && "importRoleDataRange".equals(sheetKey[0])) {
						if (row.getRowNum() <= 5 && row.getRowNum() > 1) {
							dataRangeList.add(row.getData());
							sheetDimMap.put("importRoleDataRange", dataRangeList);

						}
						if (row.getRowNum() == 1 ) {
							dataRangeList.add(row.getData());
							sheetDimMap.put("importRoleDataRange", dataRangeList);
							sheetIndexMap.put(sheetKey[0], row.getData());
						}

					}

					// Every role-list row after row 4 counts as one role; validate rejects the
					// file when this passes 300.
					if (roleTemplateNames.get("importRoleList").contains(sheetName) && row.getRowNum() > 4) {
						count++;
					}
				}

				@Override
				public void endDocument()
						throws SAXException
				{
					// When parsing ends, the normalised sheet name is removed from the caller's
					// sheetSet if it is a template sheet.
					super.endDocument();
					setInterrupt(false);
					String sheetName = roleInitImportService.dealSheetName(getSheetName());
					boolean isContains = roleInitImportService.containsValue(sheetName, roleTemplateNames);

					LOGGER.info("HRPermRoleImportStartPlugin upload:{},isContains:{}", sheetName, isContains);

					if (isContains) {
						sheetSet.removeIf(it -> it.equals(sheetName));
					}

				}
			});

		}
		catch (KDBizException kdBizException) {
			// The error is only shown to the user; the maps may be partly filled when this method
			// returns.
			this.getView().showErrorNotification(kdBizException.getMessage());

		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	@Override protected boolean validate(StringBuilder content, Map<String, List<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap)
	{
		boolean checkResult = true;
		// Uses the row counter raised in checkTemplate.
		if (count > 300) {
			content.append(ResManager.loadKDString("“角色基本信息”数据超过300个角色，请分批导入。","HRPermRoleImportStartPlugin_1","hrmp-hrcs-formplugin"));
			checkResult = false;
		}

		final InteServiceImpl intService = new InteServiceImpl();
		// 多语言
		List<EnabledLang> enabledLangList = intService.getEnabledLang();

		// Keys are dimension numbers; only key lookups are made below.
		final Map<String,Long> dims = new PermInitImportService().getDims(true);
		Set<String> roleListSet = getRoleListField();
		Set<String> roleFuncPermSet = getRoleFuncPermField();

		Set<String> roleDimSet = getRoleDimField();
		Set<String> roleDataRangeSet = getRoleDataRangeField();
		Set<String> roleFieldSet = getRoleField();


		// The role-list header must also contain roleName_ and roleRemark_ suffixed with each
		// enabled language number. For example, a language numbered en adds roleName_en and
		// roleRemark_en.
		for (EnabledLang enabledLang : enabledLangList) {
			roleListSet.add("roleName" + "_" + enabledLang.getNumber());

			roleListSet.add("roleRemark" + "_" + enabledLang.getNumber());
		}

		List<String> roleListExcelSet = sheetFieldMap.get("importRoleList");
		List<String> roleFuncPermExcelSet = sheetFieldMap.get("importRoleFunc");
		List<String> roleDimExcelSet = sheetFieldMap.get("importRoleDim");
		List<String> roleDataRangeExcelSet = sheetFieldMap.get("importRoleDataRange");
		List<String> roleFieldExcelSet = sheetFieldMap.get("importRoleFp");




		//判断sheet首行字段是否对齐
		roleListSet.removeAll(roleListExcelSet);
		// Removing the sheet's header fields leaves only the expected fields that are missing.
		// Extra columns in these two sheets are allowed, and column position is not checked.
		roleFieldSet.removeAll(roleFieldExcelSet);


		if (roleListSet.size() > 0) {
			checkResult = false;
			content.append(ResManager.loadKDString("“角色基本信息”页签错误，请下载最新模板。","HRPermRoleImportStartPlugin_2","hrmp-hrcs-formplugin"));
		}
		// The other sheets are checked by checkFixField, which looks only at the first N header
		// columns.
		if(checkFixField(roleFuncPermExcelSet,roleFuncPermSet)) {
			checkResult = false;
			content.append(ResManager.loadKDString("“角色功能权限”页签错误，请下载最新模板。","HRPermRoleImportStartPlugin_3","hrmp-hrcs-formplugin"));
		}
		boolean errorDim = false;
		if(checkFixField(roleDimExcelSet,roleDimSet)) {
			checkResult = false;
			errorDim = true;
			content.append(ResManager.loadKDString("“角色维度”页签错误，请下载最新模板。","HRPermRoleImportStartPlugin_4","hrmp-hrcs-formplugin"));
		}
		// The structure check is reported only when the field check passed, so the same message is
		// not appended twice.
		if (!checkDim(sheetDimMap) && !errorDim) {
			checkResult = false;
			content.append(ResManager.loadKDString("“角色维度”页签错误，请下载最新模板。","HRPermRoleImportStartPlugin_4","hrmp-hrcs-formplugin"));

		}
		boolean errorDataR = false;
		if (checkFixField(roleDataRangeExcelSet,roleDataRangeSet)) {
			checkResult = false;
			errorDataR = true;
			content.append(ResManager.loadKDString("“角色数据范围”页签错误，请下载最新模板。","HRPermRoleImportStartPlugin_5","hrmp-hrcs-formplugin"));
		}
		if (!checkDataRange(sheetDimMap) && !errorDataR) {
			checkResult = false;
			content.append(ResManager.loadKDString("“角色数据范围”页签错误，请下载最新模板。","HRPermRoleImportStartPlugin_5","hrmp-hrcs-formplugin"));
		}
		if (roleFieldSet.size() > 0) {
			checkResult = false;
			content.append(ResManager.loadKDString("“角色字段权限”页签错误，请下载最新模板。\n","HRPermRoleImportStartPlugin_6","hrmp-hrcs-formplugin"));
		}
		// These lists come straight from sheetFieldMap and are changed in place. What remains
		// after removal are the dimension columns.
		roleDataRangeExcelSet.removeAll(roleDataRangeSet);
		roleDimExcelSet.removeAll(roleDimSet);
		Set<String> dimSet = Sets.newHashSetWithExpectedSize(roleDimExcelSet.size());
		for (String dimCode : roleDimExcelSet) {
			// A "code#suffix" column is checked only by the part before "#". For example,
			// "ORG#P01" checks for "ORG".
			if (dimCode.contains("#")) {
				if (!dims.containsKey(dimCode.split("#")[0])) {
					Map<Integer, String> headerMap = sheetIndexMap.get("importRoleDim");
					// Inverts the header map from value to column index, letting the later column
					// win on duplicate keys. The 0-based index becomes a column letter: 0 gives A,
					// 27 gives AB.
					Integer columnIndex = headerMap.entrySet().stream()
							.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (oldValue, newValue) -> newValue)).get(dimCode);
					if (columnIndex != null) {
						String name = CellReference.convertNumToColString(columnIndex);
						dimSet.add(String.format(ResManager.loadKDString("%s列","HRPermRoleImportStartPlugin_11","hrmp-hrcs-formplugin"),name));
					} else {
						dimSet.add(dimCode);
					}

				}
			} else {
				if (!dims.containsKey(dimCode.trim())) {
					addDimCode(sheetIndexMap, dimSet, dimCode, "importRoleDim");
				}
			}

		}
		Set<String> dataFunSet = Sets.newHashSetWithExpectedSize(roleDataRangeExcelSet.size());
		for (String dimCode : roleDataRangeExcelSet) {
			if (dimCode.contains("#")) {
				if (!dims.containsKey(dimCode.split("#")[0])) {
					addDimCode(sheetIndexMap, dataFunSet, dimCode, "importRoleDataRange");
				} else {
					String[] split = dimCode.split("#");
					// For a data-range column whose dimension exists, the part after "#" must also
					// exist as a number in haos_structproject; otherwise the column is reported.
					boolean exists = new HRBaseServiceHelper("haos_structproject").isExists(new QFilter[]{new QFilter("number", "=", split[1])});
					if (!exists) {
					addDimCode(sheetIndexMap, dataFunSet, dimCode, "importRoleDataRange");
					}
				}
			} else {
				if (!dims.containsKey(dimCode.trim())) {
					addDimCode(sheetIndexMap, dataFunSet, dimCode, "importRoleDataRange");
				}
			}

		}
		if (dataFunSet.size() > 0) {
			checkResult = false;
			List<String> objects = new ArrayList<>(dataFunSet);
			// The set's iteration order is reversed before joining; the order carries no column
			// meaning.
			Collections.reverse(objects);
			content.append(ResManager.loadKDString("“角色数据范围”页签：以下列维度%s在当前环境不存在，请先维护维度管理或下载最新模板。","HRPermRoleImportStartPlugin_8","hrmp-hrcs-formplugin", new Object[]{String.join(",", objects)}));
		}
		if (dimSet.size() > 0) {
			checkResult = false;
			List<String> objects = new ArrayList<>(dimSet);
			Collections.reverse(objects);
			content.append(ResManager.loadKDString("“角色维度”页签：以下列维度%s在当前环境不存在，请先维护维度管理或下载最新模板。\n","HRPermRoleImportStartPlugin_7","hrmp-hrcs-formplugin", new Object[]{String.join(",", objects)}));
		}
		// Every failed check has been appended to content, so all problems are reported together.
		return checkResult;
	}
/**
 * 获取第几列 维度为错误的
 */
	private void addDimCode(Map<String, Map<Integer, String>> sheetIndexMap, Set<String> dataFunSet, String dimCode, String sheetKey)
	{
		// The last parameter is a sheet key. Its header map is inverted as in validate. Unknown
		// codes are reported by column letter when found in the header, and by the raw code
		// otherwise.
		Map<Integer, String> headerMap = sheetIndexMap.get(sheetKey);
		Integer columnIndex = headerMap.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k2)).get(dimCode);
		if (columnIndex != null) {
			String name = CellReference.convertNumToColString(columnIndex);
			dataFunSet.add(String.format(ResManager.loadKDString("%s列","HRPermRoleImportStartPlugin_11","hrmp-hrcs-formplugin"),name));
		} else {
			dataFunSet.add(dimCode);
		}
	}

	/**
	 * Passes only if every column filled in a row below the header also has a value in the header
	 * row. For example, header keys {0,1,2,3} with a following row having key 4 leave nameIdx =
	 * {4}, which returns false. An absent list, a header alone, or any other row count returns
	 * false.
	 */
	private boolean checkDataRange( Map<String, List<Map<Integer, String>>> sheetDimMap) {
		List<Map<Integer, String>> list = sheetDimMap.get("importRoleDataRange");

		if (CollectionUtils.isEmpty(list)) {
			return false;
		}
		Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
		if (list.size() > 1) {
			// Strips error columns from list[1], the first row after the header, before comparing,
			// so these columns never cause a failure.
			checkErrorLine(list);
		}

		if(list.size()  == 4){
			//维度的code
			Set<Integer> codeIdx = list.get(0).keySet();

			//3个数据权限
			nameIdx.addAll(list.get(1).keySet());
			nameIdx.addAll(list.get(2).keySet());
			nameIdx.addAll(list.get(3).keySet());
			nameIdx.removeAll(codeIdx);
			return nameIdx.size() == 0;
		} else if (list.size() == 3) {
			//维度的code
			Set<Integer> codeIdx = list.get(0).keySet();
			//2个数据权限
			nameIdx.addAll(list.get(1).keySet());
			nameIdx.addAll(list.get(2).keySet());
			nameIdx.removeAll(codeIdx);
			return nameIdx.size() == 0;
		} else if (list.size() == 2) {
			//维度的code
			Set<Integer> codeIdx = list.get(0).keySet();
			//1个数据权限
			nameIdx.addAll(list.get(1).keySet());
			nameIdx.removeAll(codeIdx);
			return nameIdx.size() == 0;
		}

		// Reached with only a header row, since the reader gave the handler at most four rows.
		return false;
	}

	/**
	 * Same rule as checkDataRange for the dimension sheet, which accepts a header plus one or two
	 * following rows.
	 */
	private boolean checkDim(Map<String, List<Map<Integer, String>>> sheetDimMap)
	{
		List<Map<Integer, String>> list = sheetDimMap.get("importRoleDim");
		if (CollectionUtils.isEmpty(list)) {
			return false;
		}

		if(list.size()  == 3){
			checkErrorLine(list);
			Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
			Set<Integer> codeIdx = list.get(0).keySet();
			nameIdx.addAll(list.get(1).keySet());
			nameIdx.addAll(list.get(2).keySet());
			nameIdx.removeAll(codeIdx);
			return nameIdx.size() == 0;
		}

		if(list.size() == 2){
			checkErrorLine(list);
			Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
			//维度的code
			Set<Integer> codeIdx = list.get(0).keySet();
			nameIdx.addAll(list.get(1).keySet());
			nameIdx.removeAll(codeIdx);
			return nameIdx.size() == 0;
		}
		return false;
	}

	/**
	 * 移除第二行中的“错误原因”“错误说明”列
	 */
	private void checkErrorLine(List<Map<Integer, String>> list)
	{
		// Changes the row map stored in sheetDimMap in place, so later checks also see it without
		// these columns.
		Map<Integer, String> rowAfterHeader = list.get(1);
		rowAfterHeader
						  .entrySet()
						  .removeIf(it -> it.getValue().equals(errCellValue) || it.getValue().equals(errCellValue2));
	}

	/**
	 * Returns true on error. Only the first size-of-expected-set header entries are taken. For
	 * example, with 9 expected fields, any expected field missing from the first 9 columns fails,
	 * even if it appears further right.
	 */
	private boolean checkFixField(List<String> excelFields, Set<String> expectedFields)
	{
		Set<String> headerFields = excelFields.stream().limit(expectedFields.size()).collect(Collectors.toSet());
		// Works on a copy so the caller's expected set is not emptied.
		Set<String> missingFields = (Set<String>)HRObjectUtils.clone(expectedFields);
		missingFields.removeAll(headerFields);
		return missingFields.size() > 0;
	}

	/**
	 * Returns a new set on each call, because validate removes entries from these sets.
	 */
	private Set<String> getRoleDimField()
	{
		HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
		fieldSet.add("roleNumber");
		fieldSet.add("roleName");
		fieldSet.add("buCaFuncName");
		return fieldSet;
	}

	private Set<String> getRoleField()
	{
		HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
		fieldSet.add("roleNumber");
		fieldSet.add("roleName");
		fieldSet.add("appNum");
		fieldSet.add("appName");
		fieldSet.add("entityNum");
		fieldSet.add("entityName");
		fieldSet.add("fieldNumber");
		fieldSet.add("fieldName");
		fieldSet.add("edit");
		fieldSet.add("view");
		return fieldSet;
	}

	private Set<String> getRoleDataRangeField()
	{
		HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
		fieldSet.add("roleNumber");
		fieldSet.add("roleName");
		fieldSet.add("orgRange");
		fieldSet.add("buCaFuncName");
		return fieldSet;
	}

	private Set<String> getRoleFuncPermField()
	{
		HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
		fieldSet.add("cloudNum");
		fieldSet.add("cloudName");
		fieldSet.add("appNum");
		fieldSet.add("appName");
		fieldSet.add("entityNum");
		fieldSet.add("entityName");
		fieldSet.add("name");
		fieldSet.add("buCaFuncName");
		fieldSet.add("dimName");
		return fieldSet;
	}

	private Set<String> getRoleListField()
	{
		HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
		fieldSet.add("roleNumber");
		fieldSet.add("roleGroupNumber");
		fieldSet.add("roleGroupName");
		fieldSet.add("roleProperty");
		fieldSet.add("roleCBisIntersection");
		fieldSet.add("useScope");
		fieldSet.add("createAdminGrpNumber");
		fieldSet.add("createAdminGrpName");
		fieldSet.add("openRangeWithView");
		fieldSet.add("openRangeWithEdit");
		return fieldSet;
	}

	/**
	 * Always allows the import, regardless of user.
	 */
	@Override protected boolean checkPermission()
	{
		return true;
	}

	@Override protected void handleBeforeEnd(JSONObject info)
	{

		// Keys ending in "F" hold failed counts; the plain sheet keys hold succeeded counts.
		final String roleListFailed = info.getString("importRoleListF");
		final String roleListSucceed = info.getString("importRoleList");

		final String roleFuncFailed = info.getString("importRoleFuncF");
		final String roleFuncSucceed = info.getString("importRoleFunc");

		final String roleDimFailed = info.getString("importRoleDimF");
		final String roleDimSucceed = info.getString("importRoleDim");

		final String roleDataRangeFailed = info.getString("importRoleDataRangeF");
		final String roleDataRangeSucceed = info.getString("importRoleDataRange");

		final String fieldFailed = info.getString("importRoleFpF");
		final String fieldSucceed = info.getString("importRoleFp");
		this.statusControlDisplay("finished");
		Label roleListLb = this.getControl("lblsuccesscount21");
		roleListLb.setText(roleListSucceed);

		Label roleFuncLb = this.getControl("lblsuccesscount22");
		roleFuncLb.setText(roleFuncSucceed);

		Label roleDimLb = this.getControl("lblsuccesscount23");
		roleDimLb.setText(roleDimSucceed);

		Label roleDataRangeLb = this.getControl("lblsuccesscount24");
		roleDataRangeLb.setText(roleDataRangeSucceed);

		Label roleFieldLb = this.getControl("lblsuccesscount241");
		roleFieldLb.setText(fieldSucceed);

		Label roleListFLb = this.getControl("lblfailcount21");
		roleListFLb.setText(roleListFailed);

		Label roleFuncFLb = this.getControl("lblfailcount22");
		roleFuncFLb.setText(roleFuncFailed);

		Label roleDimFLb = this.getControl("lblfailcount23");
		roleDimFLb.setText(roleDimFailed);

		Label roleDataRangeFLb = this.getControl("lblfailcount24");
		roleDataRangeFLb.setText(roleDataRangeFailed);

		Label roleFieldFLb = this.getControl("lblfailcount241");
		roleFieldFLb.setText(fieldFailed);
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.stop();
		// The download button is hidden only when all five failed counts equal "0".
		if (HRStringUtils.equals(roleListFailed, "0") && HRStringUtils.equals(roleFuncFailed, "0") && HRStringUtils.equals(roleDimFailed, "0") && HRStringUtils.equals(roleDataRangeFailed, "0")&& HRStringUtils.equals(fieldFailed, "0") ) {
			this.hideDownLoadBtn();
		}
		// Clears the stored server file URL once results are displayed.
		this.getModel().setValue("serverUrl", "");
	}
	@Override
	protected String getSheetName(Set<String> sheetSet)
	{
		// Each name is passed through a "%s" resource pattern, empty results are dropped, and the
		// rest are joined with commas. An empty set gives "".
		List<String> result = Lists.newArrayListWithExpectedSize(5);
		for (String sheetName : sheetSet) {
			String tip = String.format(ResManager.loadKDString("%s","HRPermImportStartPlugin_4","hrmp-hrcs-formplugin"), sheetName);
			result.add(tip);
		}
		List<String> collect = result.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
		return String.join(",", collect);
	}


}

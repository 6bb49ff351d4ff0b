/*
 * Before the form binds its data, this reads the cached application parameters for the current
 * organisation. When replaceconfig has no value there, it sets the replaceconfig field to "0" so
 * the form starts with a default.
 */
package kd.hr.hrcs.formplugin.web.commonconfig;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 替换配置
 */
public final class CommonConfigPlugin extends HRDataBaseEdit {

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
		final Map<String, Object> paramsMap = SystemParamServiceHelper
				.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));
		final String replaceconfig = (String) paramsMap.get("replaceconfig");
		if (HRStringUtils.isEmpty(replaceconfig)) {
			this.setModelVal("replaceconfig", "0");
		}
	}

}

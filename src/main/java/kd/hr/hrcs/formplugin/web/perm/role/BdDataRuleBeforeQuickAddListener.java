/*
 * Quick-add listener that passes the entity number to the quick-add form under
 * fsp_custom_param_entitynum and sizes that popup to 900 by 600 pixels. When the entity number is
 * null or empty, the event is left unchanged.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.io.Serializable;

import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 快速新增前传入实体编码并设置弹出表单的尺寸
 */
public class BdDataRuleBeforeQuickAddListener implements BeforeQuickAddNewListener, Serializable {

	private static final long serialVersionUID = 3948868065175268069L;
	
	/**
	 * Set only by the constructor; the listener is Serializable, so this field travels with it.
	 */
	private String entityNum;
	
	/**
	 * entityNum为空时不做处理
	 */
	public BdDataRuleBeforeQuickAddListener(String entityNum) {
		this.entityNum = entityNum;
	}
	
	@Override
	public void beforeQuickAddNew(BeforeQuickAddNewEvent beforeQuickAddNewEvent) {
		//传入实体编码并设置表单大小
		if (HRStringUtils.isNotEmpty(entityNum)) {
			StyleCss css = new StyleCss();
			css.setHeight("600px");
			css.setWidth("900px");
			beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("fsp_custom_param_entitynum", entityNum);
			beforeQuickAddNewEvent.getShowParameter().getOpenStyle().setInlineStyleCss(css);
		}
	}

}

/*
 * Wraps the designer formula editor so any error thrown during a click shows as an error
 * notification instead of propagating; expression translation is inherited unchanged.
 */
package kd.hr.hrcs.formplugin.web.bizrule;

import java.util.EventObject;

import kd.bos.designer.botp.FormulaEdit;

public class BizRuleFormulaEdit extends FormulaEdit {

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
        } catch (Throwable e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    protected String tranExpression(String expression) {
        return super.tranExpression(expression);
    }
}

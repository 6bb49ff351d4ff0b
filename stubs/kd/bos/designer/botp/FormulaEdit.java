// Stand-in for the host platform: the designer of the formula editor (a plain one: OK returns the expression)
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** OK checks the expression of the brackets, returns it translated and closes; a bad one throws. */
    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String expression = (String) getModel().getValue("expression");
        int depth = 0;
        for (char c : (expression == null ? "" : expression).toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (expression == null || expression.trim().isEmpty() || depth != 0) {
            throw new KDBizException("公式语法错误：" + expression);
        }
        getView().returnDataToParent(tranExpression(expression));
        getView().close();
    }

    protected String tranExpression(String expression) {
        return expression.trim();
    }
}

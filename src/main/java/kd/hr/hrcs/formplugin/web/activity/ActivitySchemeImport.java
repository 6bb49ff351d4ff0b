/*
 * Import plugin that hides the radiofield1 and radiofield2 controls on the import form before the
 * standard context setup runs.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.lang.reflect.Field;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;

public class ActivitySchemeImport extends BatchImportPlugin {

    private final static Log LOGGER = LogFactory.getLog(ActivitySchemeImport.class);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // The view is read through reflection from a field named view; getDeclaredField only
            // finds fields declared on the context's runtime class itself, not inherited ones.
            Field field = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(field);
            IFormView formView;
            try {
                formView = (FormView) field.get(ctx);
                formView.setVisible(false,"radiofield1","radiofield2");
            } catch (IllegalAccessException e) {
                // Reflection failures are only logged, so the import still proceeds, with the
                // radio fields left visible.
                LOGGER.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
        }
        return super.setContext(rc, ctx, startArgs);
    }
}

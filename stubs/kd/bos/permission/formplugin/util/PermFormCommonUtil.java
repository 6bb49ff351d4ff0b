// Stand-in for the host platform: permission form helpers; single-organisation mode is the app
// parameter "bos_perm" isSingleOrg
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;

public class PermFormCommonUtil {
    public static boolean isSingleOrg() {
        return Boolean.TRUE.equals(host.Params.of("bos_perm", kd.bos.context.RequestContext.get().getOrgId()).get("isSingleOrg"));
    }

    /** Closes the client page without asking the plug-ins again. */
    public static void closeClientForm(IFormView view) {
        ((kd.bos.mvc.form.FormView) view).closeClient();
    }
}

// Stand-in for the host platform: the base of import plug-ins; the host hands it the run's context first
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.context.RequestContext;

public class BatchImportPlugin {
    protected RequestContext rc;
    protected ImportContext ctx;
    protected List<String> startArgs;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        this.startArgs = startArgs;
        return this;
    }
}

// Stand-in for the host platform: the context of an import run: the import form and the file imported
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String file;

    public ImportContext(IFormView view, String file) {
        this.view = view;
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}

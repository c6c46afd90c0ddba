// Stands in for the host platform's form plug-in base (UI).
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public Object getControl(String key) {
        return null;
    }

    public IFormView getView() {
        return view;
    }
}

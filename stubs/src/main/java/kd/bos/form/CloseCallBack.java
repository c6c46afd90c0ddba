// Stands in for the host platform's form close callback (UI).
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String key;

    public CloseCallBack(Object plugin, String key) {
        this.plugin = plugin;
        this.key = key;
    }
}

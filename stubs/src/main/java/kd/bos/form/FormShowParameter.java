// Stands in for the host platform's form show parameter (UI).
package kd.bos.form;

public class FormShowParameter {

    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private String caption;
    private CloseCallBack closeCallBack;

    public void setFormId(String id) {
        this.formId = id;
    }

    public void setCaption(String c) {
        this.caption = c;
    }

    public void setCloseCallBack(CloseCallBack cb) {
        this.closeCallBack = cb;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}

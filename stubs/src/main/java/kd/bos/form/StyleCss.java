// Stands in for the host platform's inline form style (UI).
package kd.bos.form;

public class StyleCss {

    private String height;
    private String width;

    public void setHeight(String h) {
        this.height = h;
    }

    public void setWidth(String w) {
        this.width = w;
    }
}

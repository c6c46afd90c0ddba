// Stands in for the host platform's form open style (UI).
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType t) {
        this.showType = t;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }
}

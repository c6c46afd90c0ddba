// Stands in for the host platform's form show types (UI).
package kd.bos.form;

public class ShowType {

    public static final ShowType Modal = new ShowType();
}

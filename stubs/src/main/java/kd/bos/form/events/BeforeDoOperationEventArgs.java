// Stands in for the host platform's before-operation event (UI).
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private Object source;

    public Object getSource() {
        return source;
    }
}

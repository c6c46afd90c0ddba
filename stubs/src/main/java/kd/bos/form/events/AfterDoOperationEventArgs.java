// Stands in for the host platform's after-operation event (UI).
package kd.bos.form.events;

public class AfterDoOperationEventArgs {

    private Object source;

    public Object getSource() {
        return source;
    }
}

// Stands in for the host's kd.bos.dataentity.RefObject: an out-parameter holder.
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}

// Stand-in for the host platform's key/value pair.
package kd.bos.openapi.common.util;

public class Pair<A, B> {
    private final A key;
    private final B value;

    public Pair(A a, B b) {
        this.key = a;
        this.value = b;
    }

    public A getKey() {
        return key;
    }

    public B getValue() {
        return value;
    }
}

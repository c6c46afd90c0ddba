// Stands in for the host platform's language of the request.
package kd.bos.lang;

public class Lang {

    private static final Lang ZH_CN = new Lang("zh_CN");

    private final String name;

    private Lang(String name) {
        this.name = name;
    }

    public static Lang get() {
        return ZH_CN;
    }

    @Override
    public String toString() {
        return name;
    }
}

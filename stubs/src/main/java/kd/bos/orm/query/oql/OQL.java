// Stands in for the host's kd.bos.orm.query.oql.OQL: builds the text of an object query.
package kd.bos.orm.query.oql;

public class OQL {
    private final String from;
    private String select = "";
    private String where = "";

    private OQL(String from) {
        this.from = from;
    }

    public static OQL from(String s) {
        return new OQL(s);
    }

    public OQL select(String s) {
        this.select = s;
        return this;
    }

    public OQL where(String s) {
        this.where = s;
        return this;
    }

    public OQL appendWhere(String s) {
        this.where = this.where + s;
        return this;
    }

    public String getOql() {
        return "select " + select + " from " + from + (where.trim().isEmpty() ? "" : " where " + where);
    }
}

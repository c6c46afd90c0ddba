// Stands in for the host's kd.bos.orm.query.QFilter: a filter "property op value" with nested AND/OR filters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        nests.add(new QFilterNest("AND", f));
        return this;
    }

    public QFilter or(QFilter f) {
        nests.add(new QFilterNest("OR", f));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String p) {
        this.property = p;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object v) {
        this.value = v;
    }

    /** The filters joined to this one, in order. */
    public List<QFilterNest> getNests(boolean all) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest n : nests) {
            s.insert(0, "(").append(" ").append(n.getOp()).append(" ").append(n.getFilter()).append(")");
        }
        return s.toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** AND or OR. */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}

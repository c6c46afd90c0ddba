// Stands in for the host platform's list filter parameter (UI).
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    public void setFilter(QFilter f) {
        this.filter = f;
    }
}

// Stands in for the host platform's list show parameter (UI).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showApproved;
    private boolean showTitle;
    private boolean showUsed;

    /**
     * These setters only store their values; nothing in this stub reads them back.
     */
    public void setBillFormId(String id) {
        this.billFormId = id;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setLookUp(boolean b) {
        this.lookUp = b;
    }

    public void setMultiSelect(boolean b) {
        this.multiSelect = b;
    }

    public void setShowApproved(boolean b) {
        this.showApproved = b;
    }

    public void setShowTitle(boolean b) {
        this.showTitle = b;
    }

    public void setShowUsed(boolean b) {
        this.showUsed = b;
    }
}

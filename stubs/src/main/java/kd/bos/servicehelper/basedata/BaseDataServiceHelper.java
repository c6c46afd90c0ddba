// Stands in for the host platform's base-data service; no base data is under org control.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

    public static Boolean checkBaseDataCtrl(String entity) {
        return Boolean.FALSE;
    }
}

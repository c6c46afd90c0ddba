// Stands in for the host platform's application registry; an app's id is its number.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String number) {
        return number;
    }
}

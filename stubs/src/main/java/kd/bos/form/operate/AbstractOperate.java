// Stands in for the host platform's form operation (UI).
package kd.bos.form.operate;

public class AbstractOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }
}

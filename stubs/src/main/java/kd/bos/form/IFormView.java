// Stands in for the host platform's form view (UI).
package kd.bos.form;

public interface IFormView {

    void setVisible(Boolean b, String... keys);

    void setEnable(Boolean b, String... keys);

    void setEnable(Boolean b, int row, String... keys);

    void updateView();

    void showForm(FormShowParameter p);
}

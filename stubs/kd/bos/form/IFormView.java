/*
 * Stand-in for the host platform's form view (not the platform's code): the host implements it.
 */
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    /** The control under that key, or null when the view has none. */
    <T> T getControl(String key);

    void showTipNotification(String msg);
}

/*
 * Stand-in for the host platform's custom control (not the platform's code): setData hands the
 * payload to the host.
 */
package kd.bos.ext.form.control;

import java.util.function.Consumer;

public class CustomControl {

    private final Consumer<Object> host;

    public CustomControl(Consumer<Object> host) {
        this.host = host;
    }

    public void setData(Object data) {
        host.accept(data);
    }
}

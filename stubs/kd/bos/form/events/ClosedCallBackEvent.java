/* Stand-in for the host platform's closed-callback event (not the platform's code). */
package kd.bos.form.events;

public class ClosedCallBackEvent {
}

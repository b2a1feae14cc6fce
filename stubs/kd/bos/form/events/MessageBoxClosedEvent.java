/* Stand-in for the host platform's message-box-closed event (not the platform's code). */
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}

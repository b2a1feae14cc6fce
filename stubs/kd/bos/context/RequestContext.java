/*
 * Stand-in for the host platform's request context (not the platform's code): the current user is
 * the data file's currentUserId.
 */
package kd.bos.context;

import host.HostData;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return HostData.read().getLongValue("currentUserId");
    }
}

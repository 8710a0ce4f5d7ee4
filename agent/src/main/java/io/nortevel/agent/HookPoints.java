/*
 * Sets the blocking status on the application's servlet response by reflection, because the agent
 * cannot link against the servlet classes.
 */
package io.nortevel.agent;

import io.nortevel.agent.untyped.UntypedReference;

public final class HookPoints {

    public static final int BLOCKED_STATUS = 403;

    private static final Class<?>[] SET_STATUS_ARG_TYPES = { int.class };

    private HookPoints() {
    }

    /**
     * Marks the application's response as blocked.
     */
    public static void blockedByNortevel(Object response) {
        // A failing setStatus call is logged by UntypedReference and this method returns normally,
        // without having set a status.
        new UntypedReference(response, "javax.servlet.http.HttpServletResponse")
                .invokeMethod("setStatus", SET_STATUS_ARG_TYPES, BLOCKED_STATUS);
    }
}

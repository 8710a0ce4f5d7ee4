package io.nortevel.agent.runner;

import io.nortevel.agent.untyped.UntypedHttpServletRequest;

public final class RequestServiceProvider {

    /**
     * Set by the agent on a whitelisted request; its value is what matched.
     */
    public static final String WHITELISTED_ATTRIBUTE = "io.nortevel.agent.whitelisted";

    private RequestServiceProvider() {
    }

    public static boolean isWhitelisted(UntypedHttpServletRequest request) {
        return getWhitelistedAttribute(request) != null;
    }

    public static Object getWhitelistedAttribute(UntypedHttpServletRequest request) {
        return request.getAttribute(WHITELISTED_ATTRIBUTE);
    }
}

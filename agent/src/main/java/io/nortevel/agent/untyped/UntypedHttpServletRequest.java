/*
 * Wraps the application's servlet request and reads an attribute and the parameter map through
 * reflection, giving null when a call fails.
 */
package io.nortevel.agent.untyped;

import java.util.Map;

/**
 * The application's HttpServletRequest.
 */
public class UntypedHttpServletRequest extends UntypedReference {

    private static final Class<?>[] GET_ATTRIBUTE_ARG_TYPES = { String.class };

    public UntypedHttpServletRequest(Object request) {
        super(request, "javax.servlet.http.HttpServletRequest");
    }

    public Object getAttribute(String name) {
        return invokeMethod("getAttribute", GET_ATTRIBUTE_ARG_TYPES, name);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
        // Calls the bean getter getParameterMap; the cast is unchecked, so the key and element
        // types are not verified.
        return getProperty("parameterMap", Map.class);
    }
}

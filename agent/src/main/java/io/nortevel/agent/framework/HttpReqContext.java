package io.nortevel.agent.framework;

import io.nortevel.agent.untyped.UntypedHttpServletRequest;

/**
 * One HTTP request as the agent sees it: the application's request and response.
 */
public class HttpReqContext {

    private final UntypedHttpServletRequest request;
    private final Object response;

    public HttpReqContext(Object request, Object response) {
        this.request = new UntypedHttpServletRequest(request);
        this.response = response;
    }

    public UntypedHttpServletRequest getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }
}

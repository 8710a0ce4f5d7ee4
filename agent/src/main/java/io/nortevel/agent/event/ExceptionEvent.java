/*
 * Describes an exception met in a callback, together with the method name, its arguments and the
 * request, assembled through Builder and printed through toString. builder takes the exception up
 * front; method and httpRequestContext may be called in any order before build, and any setting
 * not made stays null.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.framework.HttpReqContext;

import java.util.Arrays;

/**
 * An exception met while running a callback, with where it happened.
 */
public class ExceptionEvent {

    private final Exception exception;
    private final String method;
    private final Object[] args;
    private final HttpReqContext requestContext;

    private ExceptionEvent(Builder builder) {
        this.exception = builder.exception;
        this.method = builder.method;
        // The array is stored as given, not copied, so later changes by the caller show in
        // toString.
        this.args = builder.args;
        this.requestContext = builder.requestContext;
    }

    public static Builder builder(Exception exception) {
        return new Builder(exception);
    }

    @Override
    public String toString() {
        // Needs a request context, because requestContext.getRequest() is dereferenced; a null
        // args array is accepted and printed as "null".
        return String.format("ExceptionEvent{exception=%s, method=%s, args=%s, request=%s}",
                exception, method, Arrays.toString(args), requestContext.getRequest().unwrap());
    }

    public static class Builder {
        private final Exception exception;
        private String method;
        private Object[] args;
        private HttpReqContext requestContext;

        private Builder(Exception exception) {
            this.exception = exception;
        }

        public Builder method(String method, Object[] args) {
            this.method = method;
            this.args = args;
            return this;
        }

        public Builder httpRequestContext(HttpReqContext requestContext) {
            this.requestContext = requestContext;
            return this;
        }

        public ExceptionEvent build() {
            return new ExceptionEvent(this);
        }
    }
}

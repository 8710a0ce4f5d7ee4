package io.nortevel.agent.callback.ba;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Map;

/**
 * What a condition reads: the call, the application's class loader, the rule's data,
 * the request and the limits.
 */
public class BindingAccessorContext {

    public final CallContext callContext;
    public final ClassLoader classLoader;
    public final Map<String, Object> data;
    public final HttpReqContext requestContext;
    public final BindingAccessorLimits limits;

    public BindingAccessorContext(CallContext callContext, ClassLoader classLoader,
                                  Map<String, Object> data, HttpReqContext requestContext,
                                  BindingAccessorLimits limits) {
        this.callContext = callContext;
        this.classLoader = classLoader;
        this.data = data;
        this.requestContext = requestContext;
        this.limits = limits;
    }
}

/*
 * Gives each request context one event submitter, created on first use and kept in a static
 * weak-keyed map, so its entry goes away once the context is unreachable.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.collect.MapMaker;
import io.nortevel.agent.rule.RuleExecutionContext;

import java.util.concurrent.ConcurrentMap;

public final class DeferredRequestEventSubmitterProducer {

    // forgotten with their request
    private static final ConcurrentMap<HttpReqContext, DeferredRequestEventSubmitter> SUBMITTERS =
            new MapMaker().weakKeys().makeMap();

    private DeferredRequestEventSubmitterProducer() {
    }

    /**
     * The one submitter of the context's request, made on first use.
     */
    public static DeferredRequestEventSubmitter getOrCreate(RuleExecutionContext ctx) {
        // computeIfAbsent makes at most one submitter per context under concurrent calls; weak
        // keys compare by identity, so only the very same context object finds it, and it uses the
        // queues of the first caller.
        return SUBMITTERS.computeIfAbsent(ctx.getRequestContext(),
                reqCtx -> new DeferredRequestEventSubmitter(ctx.getQueues()));
    }
}

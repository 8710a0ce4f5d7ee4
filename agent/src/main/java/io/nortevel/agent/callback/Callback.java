/*
 * Base class for rule hooks that runs a rule's pre, post and failing logic around an instrumented
 * call. Each public entry method hands one of three ExecuteCallback objects to executeCallback.
 * That method checks in turn whether the hook is enabled, whether the request is whitelisted and
 * whether time budget remains. It then counts the call, evaluates any condition the rule defines
 * for that hook, runs the subclass hook and filters its result through handleBlocking. A
 * performance measurement brackets every run that passes the first checks, and the finally block
 * closes it and may register a slow call. One static WhitelistingCache is shared by all instances,
 * while each hook keeps its own call counter.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.HookPoints;
import io.nortevel.agent.callback.ba.BindingAccessorContext;
import io.nortevel.agent.callback.ba.BindingAccessorLimits;
import io.nortevel.agent.event.Attack;
import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.rule.conditions.ConditionResolutionException;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.runner.RequestServiceProvider;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Callback implements Closeable {

    public static final String CALL_COUNTS_METRIC_NAME = "nortevel_call_counts";
    public static final String WHITELISTED_METRIC_NAME = "whitelisted";
    /**
     * Result for "do nothing", returned whenever a hook is skipped or has no action; the map is
     * immutable, so callers cannot add to it.
     */
    protected static final Map<String, Object> NO_ACTION = Collections.emptyMap();
    /**
     * Static, so every Callback instance in the agent consults and updates the same single-entry
     * cache.
     */
    protected static final WhitelistingCache WHITELISTING_CACHE = new WhitelistingCache();

    protected final Logger logger = LoggerFactory.get(getClass());
    /**
     * Supplies the name, per-hook conditions, the block flag, the call count interval and the rule
     * data used throughout this class.
     */
    protected final Rule rule;
    private final ExecuteCallback preCallback;
    private final ExecuteCallback postCallback;
    private final ExecuteCallback failingCallback;

    public Callback(Rule rule) {
        Preconditions.checkArgument(null != rule, "rule is required");
        this.rule = rule;

        // Each hook wraps the rule name and a hook name; that hook name is the key into
        // rule.conditions and part of the metric category, e.g. "sq.<rule>.pre". The pre hook
        // narrows the context with asEnter before calling doPre.
        preCallback = new ExecuteCallback(rule.name, "pre") {
            @Override
            boolean shouldRun() {
                return shouldPreRun();
            }

            @Override
            protected Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                    CallContext callCtx,
                    SimplifiedBindingAccessorsStore store) {
                return doPre(executionCtx, callCtx.asEnter(), store);
            }
        };

        // The post hook receives a generic CallContext and narrows it with asExit before calling
        // doPost.
        postCallback = new ExecuteCallback(rule.name, "post") {
            @Override
            boolean shouldRun() {
                return shouldPostRun();
            }
            @Override
            protected Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                    CallContext callCtx,
                    SimplifiedBindingAccessorsStore store) {
                return doPost(executionCtx, callCtx.asExit(), store);
            }
        };

        // The failing hook uses the key "failing" for conditions and metrics and also narrows with
        // asExit.
        failingCallback = new ExecuteCallback(rule.name, "failing") {
            @Override
            boolean shouldRun() {
                return shouldFailingRun();
            }
            @Override
            public Map<String, Object> doExecute(RuleExecutionContext executionCtx,
                    CallContext callCtx,
                    SimplifiedBindingAccessorsStore store) {
                return doFailing(executionCtx, callCtx.asExit(), store);
            }
        };
    }

    /**
     * Whether this callback is skipped once the request's time budget is
     * exhausted.
     */
    protected boolean isTimeBudgetSensitive() {
        return true;
    }

    /**
     * Skips only when both hold: the subclass is budget-sensitive and no budget remains. For
     * example, a budget of 0 skips by default, but runs if isTimeBudgetSensitive is overridden to
     * return false.
     */
    protected boolean isOverTimeBudgetCheck(long timeBudget) {
        return isTimeBudgetSensitive() && timeBudget <= 0;
    }

    /**
     * Final, so subclasses change behaviour only through shouldPreRun and doPre and cannot bypass
     * the checks in executeCallback.
     */
    public final Map<String, Object> pre(RuleExecutionContext executionCtx,
                                   CallContext.Enter callCtx) {
        return executeCallback(preCallback, executionCtx, callCtx);

    }

    /**
     * Defaults to false, so doPre never runs unless a subclass also overrides this; the same holds
     * for the post and failing pairs.
     */
    protected boolean shouldPreRun() {
        return false;
    }

    protected Map<String, Object> doPre(RuleExecutionContext executionCtx,
                                     CallContext.Enter callCtx,
                                     SimplifiedBindingAccessorsStore store) {
        return NO_ACTION;
    }

    public final Map<String, Object> post(RuleExecutionContext executionCtx,
                                    CallContext callCtx) {
        return executeCallback(postCallback, executionCtx, callCtx);
    }

    protected boolean shouldPostRun() {
        return false;

    }

    protected Map<String, Object> doPost(RuleExecutionContext executionCtx,
                                      CallContext.Exit callCtx,
                                      SimplifiedBindingAccessorsStore store) {
        return NO_ACTION;
    }

    public final Map<String, Object> failing(RuleExecutionContext executionCtx,
                                   CallContext.Exit callCtx) {
        return executeCallback(failingCallback, executionCtx, callCtx);
    }

    protected boolean shouldFailingRun() {
        return false;
    }

    protected Map<String, Object> doFailing(RuleExecutionContext executionCtx,
                                         CallContext.Exit callCtx,
                                         SimplifiedBindingAccessorsStore store) {
        return NO_ACTION;
    }

    /**
     * The cheap checks come first and return before any measurement starts, so skipped hooks never
     * reach the finally block below.
     */
    private Map<String, Object> executeCallback(ExecuteCallback callback,
            RuleExecutionContext executionCtx, CallContext callCtx) {
        if (!callback.shouldRun() ||
                WHITELISTING_CACHE.isRequestWhitelisted(executionCtx)) {
            return NO_ACTION;
        }
        String methodName = callback.getMethodName();

        PerformanceService ps =
                executionCtx.getPerformanceService();
        HttpReqContext reqCtx = executionCtx.getRequestContext();
        // The remaining budget is read once and used for both the skip decision and the
        // over-budget log.
        long remainingBudget = ps.getRemainingBudget(reqCtx);
        if (isOverTimeBudgetCheck(remainingBudget)) {
            logger.debug("over budget, skipping %s",
                    methodName);
            return NO_ACTION;
        }
        // Reached with a non-positive budget only when the subclass is not budget-sensitive; the
        // hook still runs, and the overrun is only logged.
        if (remainingBudget <= 0) {
            logger.debug("callback executed over-budget, " +
                            "metric category = %s",
                    callback.getMetricCategory());
        }
        // Every return after this point passes through the finally block, which is what guarantees
        // the measurement started here is always ended.
        long measId = ps.startMeasurement(reqCtx, callback
                .getMetricCategory());

        // Becomes true only when a condition exists and is satisfied; with no condition, or with a
        // rejected one, endCallbackMeasurement receives false.
        boolean conditionsPassed = false;
        // Stays null when the rule has no condition for this hook, so doExecute and
        // extractArgsForSlowCall must accept a null store.
        SimplifiedBindingAccessorsStore simplifiedBaStore = null;
        try {
            // Counting happens before the condition check, so calls rejected by a condition still
            // count toward the call count interval.
            incrementCount(methodName, callback.getCallCount(), executionCtx);
            // When a condition exists, the same store instance is used to resolve it and is then
            // passed to doExecute.
            if (hasConditions(methodName)) {
                simplifiedBaStore = createSimplifiedBindingAccessorsStore();
                conditionsPassed =
                        areConditionsSatisfied(methodName, executionCtx, callCtx,
                                simplifiedBaStore);
                if (!conditionsPassed) {
                    return NO_ACTION;
                }
            }

            return handleBlocking(callback.doExecute(executionCtx,
                    callCtx,
                    simplifiedBaStore), executionCtx);
        } finally {
            // endCallbackMeasurement returns a registration function only when it wants the slow
            // call recorded; otherwise it returns null and arguments are not extracted.
            Function<Object[], Void> registerSlowCall =
                    ps.endCallbackMeasurement(reqCtx,
                            measId, conditionsPassed);
            if (registerSlowCall != null) {
                logger.debug("Extracting arguments for slow call registering");
                registerSlowCall.apply(extractArgsForSlowCall(executionCtx,
                        callCtx, simplifiedBaStore));
            }
        }
    }

    /**
     * Defaults to the raw call arguments; subclasses may override to derive them from the store,
     * which can be null here.
     */
    protected Object[] extractArgsForSlowCall(RuleExecutionContext executionCtx,
            CallContext callCtx,
            SimplifiedBindingAccessorsStore simplifiedBaStore) {
        return callCtx.getArguments();
    }

    /**
     * Per-hook bundle of name, metric category and call counter, with the hook-specific enable
     * check and dispatch supplied by anonymous subclasses in the constructor.
     */
    private abstract static class ExecuteCallback {
        private final String metricCategory;

        private final String methodName;

        /**
         * An AtomicLong, so concurrent calls on the same hook each get a distinct count from
         * incrementAndGet.
         */
        private final AtomicLong callCount;

        protected ExecuteCallback(String ruleName, String methodName) {
            Preconditions.checkArgument(methodName != null);
            this.methodName = methodName;
            callCount = new AtomicLong();
            // For rule "r1" and method "post" this yields "sq.r1.post".
            metricCategory = String.format("sq.%s.%s", ruleName, methodName);
        }

        abstract boolean shouldRun();

        String getMetricCategory() {
            return metricCategory;
        }

        String getMethodName() {
            return methodName;
        }

        AtomicLong getCallCount() {
            return callCount;
        }

        protected abstract Map<String, Object> doExecute(
                RuleExecutionContext executionCtx,
                CallContext callCtx,
                SimplifiedBindingAccessorsStore store);
    }

    /**
     * Conditions are looked up by hook name ("pre", "post" or "failing"); a null conditions map
     * means no hook has a condition.
     */
    private boolean hasConditions(String method) {
        return rule.conditions != null && rule.conditions.containsKey(method);
    }

    /**
     * A key present with a null condition counts as satisfied. A ConditionResolutionException is
     * reported as an exception event and also yields true, so the hook still runs.
     */
    private boolean areConditionsSatisfied(String method,
            RuleExecutionContext executionCtx,
            CallContext callCtx,
            SimplifiedBindingAccessorsStore simplifiedBaStore) {
        Condition condition = rule.conditions.get(method);
        if (condition == null) {
            return true;
        }
        BindingAccessorContext bac = createBindingAccessorContext(executionCtx,
                callCtx);
        try {
            boolean result = condition.resolveBoolean(bac, simplifiedBaStore);
            if (!result) {
                logger
                        .debug("Skipping execution of %s/%s due to condition", rule.name, method);
            }
            return result;
        } catch (
                ConditionResolutionException cre) {
            reportException(executionCtx, callCtx, cre);
            logger.warn(cre, "Error resolving condition for %s method. Proceeding with " +
                    "rule execution", method);
            return true;
        }
    }

    // only those can actually change the application status
    private static final Set<String> BLOCKING_STATUSES = ImmutableSet.of(
            "raise",
            "override",
            "modify_args"
    );

    /**
     * A null result stays null. "pass-thru-raise" becomes a copy with status "raise" without
     * consulting rule.block. Other statuses outside BLOCKING_STATUSES are returned untouched. With
     * rule.block false, a blocking status is dropped: {"status":"raise","rule_name":"r"} becomes
     * {"rule_name":"r"}, as a filtered view of the original map.
     */
    protected Map<String, Object> handleBlocking(Map<String, Object> originalReturn, RuleExecutionContext
            executionCtx) {
        if (originalReturn == null) {
            return null;
        }

        Object originalStatus = originalReturn.get("status");
        if ("pass-thru-raise".equals(originalStatus)) {
            HashMap<String, Object> newReturn = Maps.newHashMap(originalReturn);
            newReturn.put("status", "raise");
            return newReturn;
        }

        if (!BLOCKING_STATUSES.contains(originalStatus)) {
            return originalReturn;
        }

        if (!rule.block) {
            logger.info("This callback for rule %s cannot block, removing 'status'", rule.name);
            return Maps.filterKeys(originalReturn, Predicates.not(Predicates.equalTo("status")));
        }
        // Only "raise" marks the response via HookPoints; "override" and "modify_args" are
        // returned as they are.
        if ("raise".equals(originalStatus)) {
            HookPoints.blockedByNortevel(executionCtx.getRequestContext().getResponse());
        }
        return originalReturn;
    }

    /**
     * The Attack carries the rule, the caller's extra data and the rulespack id, and goes to the
     * per-request submitter that is fetched or created for this context.
     */
    protected void recordAttack(RuleExecutionContext ctx, Object extraData) {
        Attack event = new Attack(
            rule,
            extraData,
            ctx.getRulespackId());

        logger.info("Recording attack %s", event);
        getReqEventSubmitter(ctx).addAttack(event);
    }

    protected void recordObservation(RuleExecutionContext ctx, MetricObservation observation) {
        getReqEventSubmitter(ctx).addMetricObservation(observation);
    }

    private DeferredRequestEventSubmitter getReqEventSubmitter(RuleExecutionContext ctx) {
        return DeferredRequestEventSubmitterProducer.getOrCreate(ctx);
    }

    /**
     * An interval of zero or less disables counting. Otherwise every interval-th call emits one
     * observation worth the whole interval. With interval 100, calls 100 and 200 each record 100
     * under "<rulespackId>/<rule>/<hook>".
     */
    private void incrementCount(String hookName, AtomicLong atomic, RuleExecutionContext ctx) {
        if (rule.callCountInterval <= 0) {
            return;
        }
        long newCount = atomic.incrementAndGet();

        if (newCount % rule.callCountInterval != 0) {
            return;
        }
        String key = ctx.getRulespackId() +
                '/' + rule.name +
                '/' + hookName;

        logger.debug("Committing call count of %d for %s",
                rule.callCountInterval, key);

        recordObservation(ctx, new MetricObservation(
                        CALL_COUNTS_METRIC_NAME, key, rule.callCountInterval
                )
        );
    }

    /**
     * Builds a status map tagged with the rule name, suitable for handleBlocking to inspect.
     */
    protected Map<String, Object> action(String action) {
        return ImmutableMap.<String, Object>of("status", action, "rule_name", rule.name);
    }

    /**
     * Unlike the other builders, this map carries no rule_name entry.
     */
    protected Map<String, Object> changeArgsAction(List<?> newArguments) {
        return ImmutableMap.<String, Object>of("status", "modify_args", "args", newArguments);
    }

    /**
     * ImmutableMap rejects null values, so newReturnValue must not be null.
     */
    protected Map<String, Object> overrideAction(Object newReturnValue) {
        return ImmutableMap.<String, Object>of(
                    "status", "override",
                    "new_return_value", newReturnValue,
                    "rule_name", rule.name);
    }

    /**
     * Uses BindingAccessorLimits.NO_LIMITS; subclasses needing limits call the three-argument
     * overload.
     */
    protected BindingAccessorContext createBindingAccessorContext(
            RuleExecutionContext executionCtx,
            CallContext callCtx) {
        return createBindingAccessorContext(executionCtx,
                callCtx, BindingAccessorLimits.NO_LIMITS);
    }

    protected BindingAccessorContext createBindingAccessorContext(
            RuleExecutionContext executionCtx,
            CallContext callCtx,
            BindingAccessorLimits limits) {
        // Joins the call context, the application class loader, the rule's data and the request
        // context so conditions and accessors can resolve values.
        return new BindingAccessorContext(callCtx,
                executionCtx.getApplication().getApplicationClassLoader(),
                rule.getData(), executionCtx.getRequestContext(), limits);
    }

    /**
     * Called once per executeCallback run that has a condition, so each run gets its own store.
     */
    protected SimplifiedBindingAccessorsStore createSimplifiedBindingAccessorsStore() {
        return new SimplifiedBindingAccessorsStore();
    }

    /**
     * Validates rule data: it throws BadCallbackDefinition when the data is missing, when "values"
     * is missing or not a List, or when the list is empty. Otherwise it returns the list stored in
     * the rule data.
     */
    protected static List<?> extractNonEmptyValuesList(Rule rule) {
        Map<String, Object> data = rule.getData();
        if (data == null) {
            throw new BadCallbackDefinition("rule data not provided for rule " + rule.name);
        }
        Object values = data.get("values");
        if (values == null) {
            throw new BadCallbackDefinition("rule data > values not provided for rule " + rule.name);
        }
        if (!(values instanceof List)) {
            throw new BadCallbackDefinition("rule data > values is not a List for rule "
                    + rule.name + ", got: " + values);
        }

        List<?> valuesList = (List) values;

        if (valuesList.isEmpty()) {
            throw new BadCallbackDefinition("rule data > values is an empty list for rule "
                    + rule.name);
        }

        return valuesList;

    }

    /**
     * No-op by default; subclasses holding resources can override it.
     */
    @Override
    public void close() {
    }

    /**
     * Labels the event by call phase: "pre" for an enter context, "post" for an exit with nothing
     * thrown, and "failure" for an exit that threw. It then queues the event with the call's
     * arguments and request context.
     */
    protected final void reportException(RuleExecutionContext ruleExecutionContext,
                                         CallContext cc, Exception e) {
        ExceptionEvent event = ExceptionEvent.builder(e)
                .method(cc.isEnter() ? "pre" :
                        cc.asExit().getThrown() == null ? "post" : "failure", cc.getArguments())
                .httpRequestContext(ruleExecutionContext.getRequestContext())
                .build();
        ruleExecutionContext.getQueues().putEvent(event);
    }

    /**
     * Adapter for subclasses that do not use the store: the final three-argument hooks forward to
     * two-argument versions that default to NO_ACTION.
     */
    public static abstract class IgnoringSimplifiedbindingAccessorStore extends Callback {
        public IgnoringSimplifiedbindingAccessorStore(Rule rule) {
            super(rule);
        }

        @Override
        protected final Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx, SimplifiedBindingAccessorsStore store) {
            return doPre(executionCtx, callCtx);
        }

        protected Map<String, Object> doPre(RuleExecutionContext executionCtx,
                                         CallContext.Enter callCtx) {
            return NO_ACTION;
        }

        @Override
        protected final Map<String, Object> doPost(RuleExecutionContext executionCtx, CallContext.Exit callCtx, SimplifiedBindingAccessorsStore store) {
            return doPost(executionCtx, callCtx);
        }

        protected Map<String, Object> doPost(RuleExecutionContext executionCtx,
                                          CallContext.Exit callCtx) {
            return NO_ACTION;
        }

        @Override
        protected final Map<String, Object> doFailing(RuleExecutionContext executionCtx, CallContext.Exit callCtx, SimplifiedBindingAccessorsStore store) {
            return doFailing(executionCtx, callCtx);
        }

        protected Map<String, Object> doFailing(RuleExecutionContext executionCtx,
                                         CallContext.Exit callCtx) {
            return NO_ACTION;
        }
    }

    /**
     * Single-entry cache of the whitelist decision, keyed by the identity of the last request
     * context seen.
     */
    public static class WhitelistingCache {

        final Logger logger = LoggerFactory.get(Callback.class);

        private static final class RequestAndValue {

            /**
             * Held weakly, so the cache does not keep a finished request context alive; once it is
             * collected, get() returns null and the next lookup recomputes.
             */
            final WeakReference<HttpReqContext> requestCtx;
            final boolean value;

            private RequestAndValue(HttpReqContext request, boolean value) {
                this.requestCtx = new WeakReference<>(request);
                this.value = value;
            }
        }

        // never null, initial no known request
        volatile RequestAndValue pair = new RequestAndValue(null, false);

        /**
         * The volatile field is read once into a local, so the identity check and the returned
         * value come from the same pair even if another thread replaces it.
         */
        boolean isRequestWhitelisted(RuleExecutionContext ctx) {
            RequestAndValue pair = this.pair;
            if (ctx.getRequestContext() == pair.requestCtx.get()) {
                return pair.value;
            }

            UntypedHttpServletRequest request = ctx.getRequestContext().getRequest();
            boolean isWhitelisted = RequestServiceProvider.isWhitelisted(request);

            if (logger.isDebug()) {
                logger.debug("Request %s whitelisted, attribute is %s",
                        (isWhitelisted ? "is" : "is not"),
                        RequestServiceProvider.getWhitelistedAttribute(request));
            }

            // A new pair replaces the old one as a whole instead of mutating fields, so readers
            // never see one request paired with another request's value.
            this.pair = new RequestAndValue(ctx.getRequestContext(), isWhitelisted);

            return isWhitelisted;
        }
    }
}

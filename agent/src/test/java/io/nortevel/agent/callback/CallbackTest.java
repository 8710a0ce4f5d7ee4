/*
 * Tests the behaviour every callback shares, through GspXSSCallback and the small Answering
 * subclass: whitelisted requests and spent budgets are skipped, slow calls are registered, hooks
 * are gated on their conditions, calls are counted per interval, and answers are turned into
 * blocking. It reuses the rule, context, writer and write helpers of GspXSSCallbackTest. Recorded
 * attacks and metrics reach the queue only after
 * DeferredRequestEventSubmitterProducer.getOrCreate(ctx).submit(), so tests that read them submit
 * first; the exception event of a failing condition is expected on the queue without that step.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.event.Queues;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.rule.conditions.ConditionResolutionException;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.runner.RequestServiceProvider;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.ecosystem.instrumentation.CallContext;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.util.List;
import java.util.Map;

import static io.nortevel.agent.callback.GspXSSCallbackTest.TEXT;
import static io.nortevel.agent.callback.GspXSSCallbackTest.XSS;
import static io.nortevel.agent.callback.GspXSSCallbackTest.context;
import static io.nortevel.agent.callback.GspXSSCallbackTest.rule;
import static io.nortevel.agent.callback.GspXSSCallbackTest.write;
import static io.nortevel.agent.callback.GspXSSCallbackTest.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CallbackTest {

    private final Queues queues = new Queues();
    /**
     * A budget of 1000 ms is not spent by ordinary tests, and a threshold of 1000 ms keeps
     * endCallbackMeasurement returning null unless a single call takes a full second.
     */
    private final PerformanceService ps = new PerformanceService(1000, 1000);
    private final Rule blocking = rule(true, null, List.of("<script"));

    @Test
    public void skipsWhitelistedRequestAndSpentBudget() {
        RuleExecutionContext whitelisted = context(queues, ps, XSS);
        ((MockHttpServletRequest) whitelisted.getRequestContext().getRequest().unwrap())
                .setAttribute(RequestServiceProvider.WHITELISTED_ATTRIBUTE, "trusted scanner");
        assertEquals(Map.of(), write(blocking, whitelisted, writer(null), TEXT));

        // With a budget of 0 ms, getRemainingBudget gives 0 minus the spent time, so zero or less
        // from the very first call, and the XSS parameter is expected to be ignored.
        RuleExecutionContext noBudget = context(queues, new PerformanceService(0, 1000), XSS);
        assertEquals(Map.of(), write(blocking, noBudget, writer(null), TEXT));
    }

    @Test
    public void registersSlowCallWithItsArguments() {
        Answering fast = new Answering(blocking, Map.of());
        fast.pre(context(queues, ps), new CallContext.Enter(null));
        assertFalse(fast.slowCallRegistered);

        Answering slow = new Answering(blocking, Map.of());
        // A threshold of 0 ns is met by every elapsed time, so endCallbackMeasurement always
        // returns the register function and the arguments are extracted for it.
        slow.pre(context(queues, new PerformanceService(1000, 0)), new CallContext.Enter(null));
        assertTrue(slow.slowCallRegistered);
    }

    @Test
    public void runsHookOnlyWhenConditionHolds() {
        // A condition on the pre hook that resolves false is expected to leave the write
        // unanswered.
        Condition no = (bac, store) -> false;
        assertEquals(Map.of(), write(rule(true, Map.of("pre", no), List.of("<script")),
                context(queues, ps, XSS), writer(null), TEXT));

        // A condition that throws is expected not to stop the hook: the answer is still
        // modify_args, and an ExceptionEvent naming the exception, the method pre and the
        // arguments is already on the queue.
        Condition broken = (bac, store) -> {
            throw new ConditionResolutionException("no such binding");
        };
        Map<String, Object> result = write(rule(true, Map.of("pre", broken), List.of("<script")),
                context(queues, ps, XSS), writer(null), TEXT);
        assertEquals("modify_args", result.get("status"));
        String event = String.valueOf(queues.pollEvent());
        assertTrue(event, event.startsWith("ExceptionEvent{exception=" + ConditionResolutionException.class.getName()
                + ": no such binding, method=pre, args=[" + TEXT + "]"));
    }

    @Test
    public void countsCallsEveryInterval() {
        // Interval 2 and three pre calls are expected to give one observation of value 2, keyed
        // rulespack/rule/hook; with hello as the only parameter no Attack is expected, so the
        // queue then holds nothing more.
        Rule everySecond = new Rule("xss", true, 2, null, Map.of("values", List.of("<script")));
        RuleExecutionContext ctx = context(queues, ps, "hello");
        GspXSSCallback callback = new GspXSSCallback(everySecond, Map.of());
        for (int i = 0; i < 3; i++) {
            callback.pre(ctx, new CallContext.Enter(writer(null), TEXT));
        }
        DeferredRequestEventSubmitterProducer.getOrCreate(ctx).submit();
        assertEquals("MetricObservation{metric=nortevel_call_counts, key=rp/xss/pre, value=2}",
                String.valueOf(queues.pollEvent()));
        assertNull(queues.pollEvent());
    }

    @Test
    public void turnsAnswersIntoBlocking() {
        Rule notBlocking = rule(false, null, List.of("<script"));
        // The same context serves both calls of each round, so the response status is checked
        // after both; only raise is expected to set 403, and the others leave the mock response at
        // 200.
        for (String status : new String[]{"raise", "override", "modify_args"}) {
            RuleExecutionContext ctx = context(queues, ps);
            Map<String, Object> answer = Map.of("status", status, "rule_name", "xss");
            assertEquals(answer, new Answering(blocking, answer).pre(ctx, new CallContext.Enter(null)));
            assertEquals(Map.of("rule_name", "xss"), new Answering(notBlocking, answer).pre(ctx, new CallContext.Enter(null)));
            int status403 = ((MockHttpServletResponse) ctx.getRequestContext().getResponse()).getStatus();
            assertEquals(status.equals("raise") ? 403 : 200, status403);
        }
        // A pass-thru-raise answer is expected to come back as raise even from a rule that does
        // not block.
        Map<String, Object> passThru = Map.of("status", "pass-thru-raise");
        assertEquals(Map.of("status", "raise"),
                new Answering(notBlocking, passThru).pre(context(queues, ps), new CallContext.Enter(null)));
    }

    /**
     * Callback whose pre hook always runs and returns a fixed answer; slowCallRegistered shows
     * whether a slow call asked for its arguments.
     */
    private static class Answering extends Callback {
        private final Map<String, Object> answer;
        boolean slowCallRegistered;

        Answering(Rule rule, Map<String, Object> answer) {
            super(rule);
            this.answer = answer;
        }

        @Override
        protected boolean shouldPreRun() {
            return true;
        }

        @Override
        protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx,
                SimplifiedBindingAccessorsStore store) {
            return answer;
        }

        @Override
        protected Object[] extractArgsForSlowCall(RuleExecutionContext executionCtx, CallContext callCtx,
                SimplifiedBindingAccessorsStore store) {
            // The flag is set before delegating, so it records the request for arguments whatever
            // the superclass returns.
            slowCallRegistered = true;
            return super.extractArgsForSlowCall(executionCtx, callCtx, store);
        }
    }
}

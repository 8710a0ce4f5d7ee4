/*
 * Tests GspXSSCallback on writes of Grails GSP output: when the written text contains a request
 * parameter that matches a rule value, the callback is expected to answer modify_args with the
 * HTML-escaped text and to record an Attack that reaches the queue only once the request's
 * deferred submitter is submitted. The static helpers build rules, request contexts with parameter
 * q, output writers with an optional encoder, and a pre call on a new callback, and CallbackTest
 * shares them.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.Application;
import io.nortevel.agent.event.Queues;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.Condition;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.ecosystem.instrumentation.CallContext;
import org.grails.encoder.Encoder;
import org.grails.encoder.impl.HTMLEncoder;
import org.grails.taglib.encoder.DefaultOutputContextLookup;
import org.grails.taglib.encoder.OutputEncodingStack;
import org.grails.taglib.encoder.OutputEncodingStackAttributes;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GspXSSCallbackTest {

    static final String XSS = "<script>alert(1)</script>";
    static final String TEXT = "Hi " + XSS + "!";
    /**
     * TEXT with each < and > replaced by &lt; and &gt;; 29 characters become 41.
     */
    static final String ESCAPED = "Hi &lt;script&gt;alert(1)&lt;/script&gt;!";

    /**
     * Values are taken as Object so a test can hand in something that is not a list; the call
     * count interval is 0.
     */
    static Rule rule(boolean block, Map<String, Condition> conditions, Object values) {
        return new Rule("xss", block, 0, conditions, Map.of("values", values));
    }

    /**
     * Each given value becomes one value of parameter q; the rulespack name rp shows up in Attack
     * events and metric keys.
     */
    static RuleExecutionContext context(Queues queues, PerformanceService ps, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("q", params);
        return new RuleExecutionContext("rp", new Application(GspXSSCallbackTest.class.getClassLoader()),
                new HttpReqContext(request, new MockHttpServletResponse()), ps, queues);
    }

    /**
     * A null encoder gives a writer with no output encoder, the case the tests expect to be
     * escaped; a writer with an HTMLEncoder is expected to be left alone.
     */
    static Object writer(Encoder encoder) {
        return OutputEncodingStack.currentStack(new OutputEncodingStackAttributes.Builder()
                .topWriter(new StringWriter())
                .outputContext(new DefaultOutputContextLookup().lookupOutputContext())
                .allowCreate(true).pushTop(true).outEncoder(encoder).build()).getOutWriter();
    }

    static Map<String, Object> write(Rule rule, RuleExecutionContext ctx, Object writer, Object... args) {
        return new GspXSSCallback(rule, Map.of()).pre(ctx, new CallContext.Enter(writer, args));
    }

    private final Queues queues = new Queues();
    private final PerformanceService ps = new PerformanceService(1000, 1000);

    @Test
    public void escapesParameterWrittenByPageAndRecordsAttack() {
        RuleExecutionContext ctx = context(queues, ps, XSS);
        Map<String, Object> result = write(rule(true, null, List.of("<script")), ctx, writer(null), TEXT);

        assertEquals("modify_args", result.get("status"));
        assertEquals(List.of(ESCAPED), result.get("args"));
        // The attack is held by the request's submitter, so nothing is on the queue yet.
        assertNull(queues.pollEvent());
        DeferredRequestEventSubmitterProducer.getOrCreate(ctx).submit();
        assertEquals("Attack{rule=xss, rulespack=rp, data={found=<script, payload=" + TEXT + "}}",
                String.valueOf(queues.pollEvent()));
    }

    @Test
    public void leavesOtherWritesAlone() {
        Rule blocking = rule(true, null, List.of("<script"));
        RuleExecutionContext ctx = context(queues, ps, XSS);
        // A rule that does not block is expected to give an empty answer yet still record the
        // attack.
        assertEquals(Map.of(), write(rule(false, null, List.of("<script")), ctx, writer(null), TEXT));
        DeferredRequestEventSubmitterProducer.getOrCreate(ctx).submit();
        assertTrue(queues.pollEvent().toString().startsWith("Attack"));

        // An encoded writer, a parameter with no match, and offset 0 with length 1 passed as longs
        // are each expected to get an empty answer.
        assertEquals(Map.of(), write(blocking, context(queues, ps, XSS), writer(new HTMLEncoder()), TEXT));
        assertEquals(Map.of(), write(blocking, context(queues, ps, "hello"), writer(null), "Hi hello!"));
        assertEquals(Map.of(), write(blocking, context(queues, ps, XSS), writer(null), TEXT, 0L, 1L));

        // Offset 2 and length 29 skip the leading dashes; the answer replaces that slice with
        // ESCAPED and sets offset 0 and length 41.
        Map<String, Object> bounded = write(blocking, context(queues, ps, XSS), writer(null), "--" + TEXT, 2, TEXT.length());
        assertEquals(List.of(ESCAPED, 0, ESCAPED.length()), bounded.get("args"));
    }

    @Test
    public void escapesLongestValueFirst() {
        // Both parameters occur in the text; the result is expected to match the single-value
        // case, so no part is escaped twice.
        RuleExecutionContext ctx = context(queues, ps, "<script>", XSS);
        Map<String, Object> result = write(rule(true, null, List.of("<script")), ctx, writer(null), TEXT);
        assertEquals(List.of(ESCAPED), result.get("args"));
    }

    @Test
    public void refusesRuleWithoutValues() {
        // An empty list and a bare string are both expected to be refused at construction with
        // BadCallbackDefinition.
        for (Object values : new Object[]{List.of(), "<script"}) {
            try {
                new GspXSSCallback(rule(true, null, values), Map.of());
                fail("made from " + values);
            } catch (BadCallbackDefinition expected) {
            }
        }
    }
}

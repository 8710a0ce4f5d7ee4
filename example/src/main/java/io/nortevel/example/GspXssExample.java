/*
 * Runs the GSP XSS rule's callback on a mock request, doing the instrumentation's steps by hand.
 * It builds a rule with two patterns, a request carrying the command-line parameters and a rule
 * execution context, then creates a GSP output writer and passes it with the page text to the
 * callback's pre hook. The hook's answer decides what is written. Afterwards the request's
 * deferred submitter moves the recorded events onto the queues, which are drained and printed
 * after the page.
 */
package io.nortevel.example;

import io.nortevel.agent.Application;
import io.nortevel.agent.callback.GspXSSCallback;
import io.nortevel.agent.event.Queues;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.ecosystem.instrumentation.CallContext;
import org.grails.taglib.encoder.DefaultOutputContextLookup;
import org.grails.taglib.encoder.OutputEncodingStack;
import org.grails.taglib.encoder.OutputEncodingStackAttributes;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Does the instrumentation's part for one request: a GSP page writes the text given first, with
 * the request parameters given after it as name=value, and the GSP XSS rule's callback runs
 * before the write. Prints the page, then the events on the queues. -Dblock=false: the rule
 * does not block.
 */
public class GspXssExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: GspXssExample <text written by the page> [name=value]...");
            System.exit(2);
        }
        // Blocking is on unless the block property is exactly "false", so -Dblock=FALSE still
        // blocks.
        Rule rule = new Rule("gsp_xss", !"false".equals(System.getProperty("block")), 0, null,
                Map.of("values", List.of("<script", "javascript:")));
        GspXSSCallback callback = new GspXSSCallback(rule, Map.of());

        MockHttpServletRequest request = new MockHttpServletRequest();
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=' only, so a=b=c gives the value b=c; an argument without '='
            // yields one element and the next line throws ArrayIndexOutOfBoundsException.
            String[] nameAndValue = args[i].split("=", 2);
            request.addParameter(nameAndValue[0], nameAndValue[1]);
        }
        Queues queues = new Queues();
        // Each request gets a 50 ms budget, and a callback taking 10 ms or more counts as slow.
        RuleExecutionContext ctx = new RuleExecutionContext("example",
                new Application(OutputEncodingStack.class.getClassLoader()),
                new HttpReqContext(request, new MockHttpServletResponse()),
                new PerformanceService(50, 10), queues);

        StringWriter page = new StringWriter();
        // The stack's top writer is the StringWriter, so what the page writes ends up in page.
        Writer out = OutputEncodingStack.currentStack(new OutputEncodingStackAttributes.Builder()
                .topWriter(page)
                .outputContext(new DefaultOutputContextLookup().lookupOutputContext())
                .allowCreate(true).pushTop(true).build()).getOutWriter();

        // the hook on write(String)
        Map<String, Object> answer = callback.pre(ctx, new CallContext.Enter(out, args[0]));
        // With status modify_args, the first element of the answer's args is written in place of
        // the text; any other answer writes the text unchanged.
        if ("modify_args".equals(answer.get("status"))) {
            out.write((String) ((List<?>) answer.get("args")).get(0));
        } else {
            out.write(args[0]);
        }
        // Flushes so that buffered output reaches the StringWriter before it is printed.
        out.flush();

        // the request ends
        DeferredRequestEventSubmitterProducer.getOrCreate(ctx).submit();
        System.out.println(page);
        // Drains the queue in order until pollEvent gives null.
        for (Object event = queues.pollEvent(); event != null; event = queues.pollEvent()) {
            System.out.println(event);
        }
    }
}

/*
 * Bundles what a rule needs for one request: the rulespack id, the application, the request
 * context, the performance service and the event queues, all fixed at construction and handed out
 * by getters.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.Application;
import io.nortevel.agent.event.Queues;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.performance.PerformanceService;

/**
 * What one rule execution runs in, for one request.
 */
public class RuleExecutionContext {

    private final String rulespackId;
    private final Application application;
    /**
     * Caches keyed by this object compare it by identity, as the suspicious parameter cache and
     * the submitter map do, so every rule execution of one request should share a single context
     * object.
     */
    private final HttpReqContext requestContext;
    private final PerformanceService performanceService;
    private final Queues queues;

    public RuleExecutionContext(String rulespackId, Application application,
                                HttpReqContext requestContext,
                                PerformanceService performanceService, Queues queues) {
        this.rulespackId = rulespackId;
        this.application = application;
        this.requestContext = requestContext;
        this.performanceService = performanceService;
        this.queues = queues;
    }

    public String getRulespackId() {
        return rulespackId;
    }

    public Application getApplication() {
        return application;
    }

    public HttpReqContext getRequestContext() {
        return requestContext;
    }

    public PerformanceService getPerformanceService() {
        return performanceService;
    }

    public Queues getQueues() {
        return queues;
    }
}

package io.nortevel.agent.event;

import io.nortevel.agent.metric.MetricObservation;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects what one request's callbacks record, and puts it on the queues when the request ends.
 */
public class DeferredRequestEventSubmitter {

    private final Queues queues;
    private final Queue<Object> pending = new ConcurrentLinkedQueue<>();

    public DeferredRequestEventSubmitter(Queues queues) {
        this.queues = queues;
    }

    public void addAttack(Attack attack) {
        pending.add(attack);
    }

    public void addMetricObservation(MetricObservation observation) {
        pending.add(observation);
    }

    /**
     * Called when the request ends.
     */
    public void submit() {
        Object event;
        while ((event = pending.poll()) != null) {
            queues.putEvent(event);
        }
    }
}

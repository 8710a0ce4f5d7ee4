package io.nortevel.agent.event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The agent's events, waiting for the sender to read them.
 */
public class Queues {

    private final Queue<Object> events = new ConcurrentLinkedQueue<>();

    public void putEvent(Object event) {
        events.add(event);
    }

    /**
     * @return the oldest event, removed, or null when there is none
     */
    public Object pollEvent() {
        return events.poll();
    }
}

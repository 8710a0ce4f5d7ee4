/*
 * Holds one value observed for a metric under a key, fixed at construction, and prints all three
 * fields with the value in decimal.
 */
package io.nortevel.agent.metric;

/**
 * One observation of a metric.
 */
public class MetricObservation {

    public final String metric;
    public final String key;
    public final long value;

    public MetricObservation(String metric, String key, long value) {
        this.metric = metric;
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("MetricObservation{metric=%s, key=%s, value=%d}", metric, key, value);
    }
}

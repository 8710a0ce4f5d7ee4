package io.nortevel.agent.performance;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.MapMaker;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures callbacks and spends their time from each request's time budget.
 */
public class PerformanceService {

    private static final Logger logger = LoggerFactory.get(PerformanceService.class);

    private final long budgetNanos;
    private final long slowCallThresholdNanos;
    // forgotten with their request
    private final ConcurrentMap<HttpReqContext, AtomicLong> spentNanos =
            new MapMaker().weakKeys().makeMap();
    private final ConcurrentMap<Long, Measurement> measurements = new ConcurrentHashMap<>();
    private final AtomicLong lastMeasId = new AtomicLong();

    /**
     * @param budgetMillis            the callback time each request may spend
     * @param slowCallThresholdMillis a callback that takes this long or longer is registered
     */
    public PerformanceService(long budgetMillis, long slowCallThresholdMillis) {
        this.budgetNanos = TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        this.slowCallThresholdNanos = TimeUnit.MILLISECONDS.toNanos(slowCallThresholdMillis);
    }

    /**
     * @return the nanoseconds left of the request's budget; zero or less once it is spent
     */
    public long getRemainingBudget(HttpReqContext reqCtx) {
        return budgetNanos - spent(reqCtx).get();
    }

    public long startMeasurement(HttpReqContext reqCtx, String category) {
        long measId = lastMeasId.incrementAndGet();
        measurements.put(measId, new Measurement(category, System.nanoTime()));
        return measId;
    }

    /**
     * @return for a slow call, a function that registers it with the arguments it is given;
     * else null
     */
    public Function<Object[], Void> endCallbackMeasurement(HttpReqContext reqCtx, long measId,
                                                           final boolean conditionsPassed) {
        final Measurement measurement = measurements.remove(measId);
        final long elapsedNanos = System.nanoTime() - measurement.startNanos;
        spent(reqCtx).addAndGet(elapsedNanos);
        if (elapsedNanos < slowCallThresholdNanos) {
            return null;
        }
        return new Function<Object[], Void>() {
            @Override
            public Void apply(Object[] args) {
                logger.info("Slow call of %s: %d us, conditions passed: %s, arguments: %s",
                        measurement.category, TimeUnit.NANOSECONDS.toMicros(elapsedNanos),
                        conditionsPassed, Arrays.toString(args));
                return null;
            }
        };
    }

    private AtomicLong spent(HttpReqContext reqCtx) {
        return spentNanos.computeIfAbsent(reqCtx, ignored -> new AtomicLong());
    }

    private static final class Measurement {
        final String category;
        final long startNanos;

        Measurement(String category, long startNanos) {
            this.category = category;
            this.startNanos = startNanos;
        }
    }
}

/*
 * Finds the request parameter values that contain any of a rule's patterns, and keeps that result
 * for the latest request only. getSuspiciousParamValues asks the cache first, keyed by the
 * identity of the request context. On a miss it runs the calculator over the parameter map and
 * stores the set. The set then tells which suspicious values occur in a given string, and
 * escapeContainedSuspiciousParams rewrites those occurrences, with HtmlEscaperFunction supplying
 * HTML escaping.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.html.HtmlEscapers;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values of the request's parameters that look like an attack, computed once per request.
 */
public class SuspiciousParameters {

    private final SuspiciousParametersCache cache;
    private final RegexpSuspiciousParamCalculator calculator;

    public SuspiciousParameters(SuspiciousParametersCache cache,
            RegexpSuspiciousParamCalculator calculator) {
        this.cache = cache;
        this.calculator = calculator;
    }

    public SuspiciousParametersSet getSuspiciousParamValues(RuleExecutionContext executionCtx) {
        HttpReqContext reqCtx = executionCtx.getRequestContext();
        SuspiciousParametersSet set = cache.get(reqCtx);
        // On a miss the set is computed and replaces the cached pair, so concurrent requests may
        // each recompute, but get returns a set only for the context it was stored with.
        if (set == null) {
            set = calculator.calculate(reqCtx.getRequest());
            cache.put(reqCtx, set);
        }
        return set;
    }

    /**
     * Replaces each of the values in the string by its escaped form; the longest first, so
     * that no part of a longer value is left behind.
     */
    public static String escapeContainedSuspiciousParams(Set<String> values, String string,
            Function<String, String> escaper) {
        List<String> longestFirst = new ArrayList<>(values);
        // For values "ab" and "abc" in "xabcx", "abc" is replaced first and the whole occurrence
        // is escaped.
        longestFirst.sort(Comparator.comparingInt(String::length).reversed());
        for (String value : longestFirst) {
            // String.replace takes the value literally and replaces each occurrence, so regular
            // expression characters in a parameter have no special meaning here.
            string = string.replace(value, escaper.apply(value));
        }
        return string;
    }

    public static class SuspiciousParametersSet {
        private final Set<String> values;

        SuspiciousParametersSet(Set<String> values) {
            this.values = values;
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        /**
         * Returns the values that occur as substrings of the string; an empty set, or a string
         * containing none of them, gives an empty result.
         */
        public Set<String> subsetOfParamsIncludedIn(String string) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (String value : values) {
                if (string.contains(value)) {
                    builder.add(value);
                }
            }
            return builder.build();
        }
    }

    /**
     * Remembers the set of the last request, without keeping the request alive.
     */
    public static class SuspiciousParametersCache {

        /**
         * Keeps the context only weakly so the cache does not hold the request reachable; both
         * fields are final, so a pair published through the volatile field is seen whole.
         */
        private static final class RequestAndSet {
            final WeakReference<HttpReqContext> requestCtx;
            final SuspiciousParametersSet set;

            private RequestAndSet(HttpReqContext request, SuspiciousParametersSet set) {
                this.requestCtx = new WeakReference<>(request);
                this.set = set;
            }
        }

        // never null, initial no known request
        private volatile RequestAndSet pair = new RequestAndSet(null, null);

        SuspiciousParametersSet get(HttpReqContext reqCtx) {
            RequestAndSet pair = this.pair;
            // The volatile field is read once, so the compared context and the returned set come
            // from the same pair; a collected context reads as null, and a null reqCtx meets only
            // a null set, the same as a miss.
            return reqCtx == pair.requestCtx.get() ? pair.set : null;
        }

        void put(HttpReqContext reqCtx, SuspiciousParametersSet set) {
            // Replaces the whole pair, dropping the previous request's set.
            this.pair = new RequestAndSet(reqCtx, set);
        }
    }

    /**
     * The parameter values that one of the patterns is found in.
     */
    public static class RegexpSuspiciousParamCalculator {
        private final RegexpPatterns regexpPatterns;

        public RegexpSuspiciousParamCalculator(RegexpPatterns regexpPatterns) {
            this.regexpPatterns = regexpPatterns;
        }

        SuspiciousParametersSet calculate(UntypedHttpServletRequest request) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            Map<String, String[]> parameters = request.getParameterMap();
            // A null map, as getParameterMap gives when reflection fails, yields an empty set.
            if (parameters != null) {
                for (String[] values : parameters.values()) {
                    for (String value : values) {
                        // A value contained by several patterns or parameters is kept once, since
                        // the set builder drops duplicates.
                        if (regexpPatterns.findMatchingPattern(value).isPresent()) {
                            builder.add(value);
                        }
                    }
                }
            }
            return new SuspiciousParametersSet(builder.build());
        }
    }

    public enum HtmlEscaperFunction implements Function<String, String> {
        INSTANCE;

        @Override
        public String apply(String input) {
            // Escapes the HTML special characters, so "<script" becomes "&lt;script".
            return HtmlEscapers.htmlEscaper().escape(input);
        }
    }
}

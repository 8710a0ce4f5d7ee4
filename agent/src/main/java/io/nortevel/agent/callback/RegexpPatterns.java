/*
 * Compiles each of a rule's non-empty data values into a regular expression once, then tests
 * strings against those patterns in order.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.rule.Rule;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The regular expressions of a rule's data values.
 */
public class RegexpPatterns {

    private final List<Pattern> patterns;

    public RegexpPatterns(Rule rule) {
        ImmutableList.Builder<Pattern> builder = ImmutableList.builder();
        // String.valueOf lets non-string data values be compiled too; an invalid expression throws
        // PatternSyntaxException out of this constructor.
        for (Object value : Callback.extractNonEmptyValuesList(rule)) {
            builder.add(Pattern.compile(String.valueOf(value)));
        }
        this.patterns = builder.build();
    }

    /**
     * @return the first pattern found in the value
     */
    public Optional<Pattern> findMatchingPattern(String value) {
        for (Pattern pattern : patterns) {
            // find, not matches, so a pattern anywhere in the value counts: "<script" is found in
            // "a<script>b", and the first hit ends the search.
            if (pattern.matcher(value).find()) {
                return Optional.of(pattern);
            }
        }
        return Optional.absent();
    }
}

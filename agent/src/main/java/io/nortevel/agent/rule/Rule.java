package io.nortevel.agent.rule;

import io.nortevel.agent.rule.conditions.Condition;

import java.util.Map;

/**
 * One rule of the rulespack, as whoever loads the rules hands it in.
 */
public class Rule {

    public final String name;
    public final boolean block;
    public final long callCountInterval;
    /** keyed by hook: pre, post or failing */
    public final Map<String, Condition> conditions;
    private final Map<String, Object> data;

    public Rule(String name, boolean block, long callCountInterval,
                Map<String, Condition> conditions, Map<String, Object> data) {
        this.name = name;
        this.block = block;
        this.callCountInterval = callCountInterval;
        this.conditions = conditions;
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}

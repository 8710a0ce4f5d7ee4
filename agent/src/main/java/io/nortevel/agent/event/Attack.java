/*
 * Records one detected attack as its rule, rulespack id and extra data, and prints them, showing
 * only the rule's name.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.rule.Rule;

/**
 * One detected attack.
 */
public class Attack {

    private final Rule rule;
    private final Object extraData;
    private final String rulespackId;

    public Attack(Rule rule, Object extraData, String rulespackId) {
        this.rule = rule;
        this.extraData = extraData;
        this.rulespackId = rulespackId;
    }

    @Override
    public String toString() {
        // The rule must be non-null, since its name is read here.
        return String.format("Attack{rule=%s, rulespack=%s, data=%s}",
                rule.name, rulespackId, extraData);
    }
}

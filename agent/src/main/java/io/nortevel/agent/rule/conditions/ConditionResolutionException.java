/*
 * A checked exception a condition throws when it cannot be resolved, carrying only a message.
 */
package io.nortevel.agent.rule.conditions;

public class ConditionResolutionException extends Exception {

    public ConditionResolutionException(String message) {
        super(message);
    }
}

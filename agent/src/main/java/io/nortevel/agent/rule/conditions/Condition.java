package io.nortevel.agent.rule.conditions;

import io.nortevel.agent.callback.ba.BindingAccessorContext;

/**
 * A condition of a rule on one of its hooks; the hook runs only when it resolves true.
 */
public interface Condition {

    boolean resolveBoolean(BindingAccessorContext bac, SimplifiedBindingAccessorsStore store)
            throws ConditionResolutionException;
}

package io.nortevel.agent.rule.conditions;

import java.util.HashMap;

/**
 * The values that the conditions resolved during one execution, for the callback to reuse.
 */
public class SimplifiedBindingAccessorsStore extends HashMap<String, Object> {
}

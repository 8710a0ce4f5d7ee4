package io.nortevel.agent.callback.ba;

/**
 * The limits a binding accessor resolution runs under.
 */
public enum BindingAccessorLimits {
    NO_LIMITS
}

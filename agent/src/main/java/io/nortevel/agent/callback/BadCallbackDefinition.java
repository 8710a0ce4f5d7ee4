package io.nortevel.agent.callback;

/**
 * A rule whose data cannot drive its callback.
 */
public class BadCallbackDefinition extends RuntimeException {

    public BadCallbackDefinition(String message) {
        super(message);
    }
}

// Stand-in for the maker's instrumentation library, which no registry serves: only the members
// that the agent calls. The real instrumentation builds these around each call of a hooked method.
package io.nortevel.ecosystem.instrumentation;

/**
 * One call of a hooked method, as the instrumentation hands it to a callback.
 */
public abstract class CallContext {

    private final Object[] arguments;

    CallContext(Object[] arguments) {
        this.arguments = arguments;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Object argumentAt(int index) {
        return arguments[index];
    }

    public boolean isEnter() {
        return this instanceof Enter;
    }

    public Enter asEnter() {
        return (Enter) this;
    }

    public Exit asExit() {
        return (Exit) this;
    }

    /**
     * Before the hooked method runs.
     */
    public static class Enter extends CallContext {
        private final Object thiz;

        public Enter(Object thiz, Object... arguments) {
            super(arguments);
            this.thiz = thiz;
        }

        public Object getThis() {
            return thiz;
        }
    }

    /**
     * After the hooked method returned (no thrown) or failed.
     */
    public static class Exit extends CallContext {
        private final Throwable thrown;

        public Exit(Throwable thrown, Object... arguments) {
            super(arguments);
            this.thrown = thrown;
        }

        public Throwable getThrown() {
            return thrown;
        }
    }
}

// Stand-in for the maker's logging library, which no registry serves: see Logger.
package io.nortevel.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger get(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}

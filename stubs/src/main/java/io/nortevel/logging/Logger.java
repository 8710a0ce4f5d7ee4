// Stand-in for the maker's logging library, which no registry serves: only the members that the
// agent calls. Formats with String.format and prints to standard error; debug lines only when the
// system property nortevel.debug is true.
package io.nortevel.logging;

public class Logger {

    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public boolean isDebug() {
        return Boolean.getBoolean("nortevel.debug");
    }

    public void debug(String format, Object... args) {
        if (isDebug()) {
            print("DEBUG", String.format(format, args));
        }
    }

    public void info(String format, Object... args) {
        print("INFO", String.format(format, args));
    }

    public void warn(Throwable t, String format, Object... args) {
        print("WARN", String.format(format, args) + ": " + t);
    }

    private void print(String level, String message) {
        System.err.println("[" + level + "] " + name + " - " + message);
    }
}

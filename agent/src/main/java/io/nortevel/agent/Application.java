/*
 * Holds the class loader of the application's classes, handed in once at construction and returned
 * unchanged.
 */
package io.nortevel.agent;

/**
 * The application the agent protects.
 */
public class Application {

    private final ClassLoader applicationClassLoader;

    public Application(ClassLoader applicationClassLoader) {
        this.applicationClassLoader = applicationClassLoader;
    }

    public ClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }
}

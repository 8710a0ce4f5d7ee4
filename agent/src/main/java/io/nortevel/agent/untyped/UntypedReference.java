package io.nortevel.agent.untyped;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to an object of the application's classes, which the agent cannot link
 * against. A member that fails is logged through {@link #handleException(Exception)} and
 * gives null.
 */
public class UntypedReference {

    private static final Logger logger = LoggerFactory.get(UntypedReference.class);

    private final Object object;
    private final String className;

    public UntypedReference(Object object) {
        this(object, null);
    }

    /**
     * @param className the class the object is expected to be of, named in failures
     */
    public UntypedReference(Object object, String className) {
        this.object = object;
        this.className = className;
    }

    public Object unwrap() {
        return object;
    }

    /**
     * Whether the object's class, one of its superclasses or one of their interfaces has the
     * given name.
     */
    public static boolean isInstanceOf(Object object, String className) {
        return object != null && isNamedOrExtends(object.getClass(), className);
    }

    private static boolean isNamedOrExtends(Class<?> clazz, String className) {
        if (clazz == null) {
            return false;
        }
        if (clazz.getName().equals(className) || isNamedOrExtends(clazz.getSuperclass(), className)) {
            return true;
        }
        for (Class<?> iface : clazz.getInterfaces()) {
            if (isNamedOrExtends(iface, className)) {
                return true;
            }
        }
        return false;
    }

    public Object getProperty(String name) {
        return getProperty(name, Object.class);
    }

    /**
     * The value of the bean getter {@code getName()} or {@code isName()}.
     */
    public <T> T getProperty(String name, Class<T> type) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            Method getter;
            try {
                getter = object.getClass().getMethod("get" + suffix);
            } catch (NoSuchMethodException e) {
                getter = object.getClass().getMethod("is" + suffix);
            }
            getter.setAccessible(true);
            return type.cast(getter.invoke(object));
        } catch (Exception e) {
            return failed("property " + name, e);
        }
    }

    /**
     * The value of a field declared by the object's class or one of its superclasses.
     */
    public <T> T getPrivateField(String name, Class<T> type) {
        try {
            for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                for (Field field : clazz.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        return type.cast(field.get(object));
                    }
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            return failed("field " + name, e);
        }
    }

    public Object invokeMethod(String name, Class<?>[] argTypes, Object... args) {
        try {
            Method method = object.getClass().getMethod(name, argTypes);
            method.setAccessible(true);
            return method.invoke(object, args);
        } catch (Exception e) {
            return failed("method " + name, e);
        }
    }

    /**
     * Loads a class by name from the class loader of the referenced object's class.
     */
    public Class<?> classFromObjectCl(UntypedReference reference, String className) {
        try {
            return Class.forName(className, false, reference.unwrap().getClass().getClassLoader());
        } catch (Exception e) {
            return failed("class " + className, e);
        }
    }

    private <T> T failed(String member, Exception e) {
        logger.debug("Cannot reach %s of %s", member, className);
        handleException(e);
        return null;
    }

    /**
     * Debug only: a writer without an encoder, say, fails here on every write.
     */
    public static void handleException(Exception e) {
        logger.debug("Reflective access failed: %s", e);
    }
}

/*
 * Replacement of the shared sourcing library: finds extension handlers by name. The registrations
 * are read from extplugins.properties on the class path: each name maps to the classes that answer
 * it, in order. A name with no registration answers nothing. Each look-up makes new instances.
 */
package kd.scm.pds.common.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ExtPluginFactory {

    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    private final Properties registrations = new Properties();

    private ExtPluginFactory() {
        try (InputStream in = ExtPluginFactory.class.getClassLoader().getResourceAsStream("extplugins.properties")) {
            if (in != null) {
                registrations.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read extplugins.properties", e);
        }
    }

    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /** New instances of the classes registered under the name, in order. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstances(String name) {
        List<T> instances = new ArrayList<>();
        String classes = registrations.getProperty(name);
        if (classes == null) {
            return instances;
        }
        for (String className : classes.split(",")) {
            if (!className.trim().isEmpty()) {
                instances.add((T) newInstance(className.trim()));
            }
        }
        return instances;
    }

    /** The first handler registered under the name, or null. */
    public <T> T getExtPluginInstance(String name) {
        List<T> instances = getExtPluginInstances(name);
        return instances.isEmpty() ? null : instances.get(0);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension handler " + className, e);
        }
    }
}

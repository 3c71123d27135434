/*
 * Replacement of the shared sourcing library: finds extension handlers by name. The registrations
 * are read from extplugins.properties on the class path: each name maps to the classes that answer
 * it, in order. A name with no registration answers nothing (or the caller's default class, where
 * the caller names one). Plain look-ups make new instances; the "Single" look-ups share one
 * instance of each class.
 */
package kd.scm.pds.common.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Declarations;

public class ExtPluginFactory {

    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    private final Properties registrations = new Properties();

    private final Map<String, Object> singles = new ConcurrentHashMap<>();

    /** Reads every extplugins.properties on the class path (each app adds its own); a name's classes add up. */
    private ExtPluginFactory() {
        try {
            Enumeration<URL> files = ExtPluginFactory.class.getClassLoader().getResources("extplugins.properties");
            while (files.hasMoreElements()) {
                Properties file = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    file.load(in);
                }
                for (String name : file.stringPropertyNames()) {
                    String known = registrations.getProperty(name);
                    String classes = file.getProperty(name);
                    registrations.setProperty(name, known == null ? classes : known + "," + classes);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read extplugins.properties", e);
        }
    }

    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the handlers registered under the name on the context. With isSingle only the first
     * registered handler runs; otherwise all run in order, until one marks the context as failed.
     * When nothing is registered under the name, the default class (if given) is the handler.
     */
    public static void executeExtplugin(String name, ExtPluginContext context, boolean isSingle) {
        executeExtplugin(name, context, isSingle, null);
    }

    public static void executeExtplugin(String name, ExtPluginContext context, boolean isSingle,
            String defaultClassName) {
        List<IExtPluginHandler> handlers = INSTANCE.getExtPluginInstances(name, defaultClassName);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
            if (isSingle || !context.isSucced()) {
                break;
            }
        }
    }

    /** New instances of the classes registered under the name, in order. */
    public <T> List<T> getExtPluginInstances(String name) {
        return getExtPluginInstances(name, null);
    }

    /** As getExtPluginInstances(name), or a new instance of the default class when none is registered. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstances(String name, String defaultClassName) {
        List<T> instances = new ArrayList<>();
        for (String className : getClassNames(name, defaultClassName)) {
            instances.add(Declarations.newInstance(className));
        }
        return instances;
    }

    /** The first handler registered under the name, or null. */
    public <T> T getExtPluginInstance(String name) {
        return getExtPluginInstance(name, null);
    }

    /** The first handler registered under the name, else a new instance of the default class, else null. */
    public <T> T getExtPluginInstance(String name, String defaultClassName) {
        List<T> instances = getExtPluginInstances(name, defaultClassName);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** The shared instances of the classes registered under the name (else of the default class), in order. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstancesSingle(String name, String defaultClassName) {
        List<T> instances = new ArrayList<>();
        for (String className : getClassNames(name, defaultClassName)) {
            instances.add((T) singles.computeIfAbsent(className, Declarations::newInstance));
        }
        return instances;
    }

    /** The shared instance of the first class registered under the name (else of the default class), or null. */
    public <T> T getExtPluginInstanceSingle(String name, String defaultClassName) {
        List<T> instances = getExtPluginInstancesSingle(name, defaultClassName);
        return instances.isEmpty() ? null : instances.get(0);
    }

    private List<String> getClassNames(String name, String defaultClassName) {
        List<String> classNames = new ArrayList<>();
        String classes = name == null ? null : registrations.getProperty(name);
        if (classes != null) {
            for (String className : classes.split(",")) {
                if (!className.trim().isEmpty()) {
                    classNames.add(className.trim());
                }
            }
        }
        if (classNames.isEmpty() && defaultClassName != null && !defaultClassName.trim().isEmpty()) {
            classNames.add(defaultClassName.trim());
        }
        return classNames;
    }
}

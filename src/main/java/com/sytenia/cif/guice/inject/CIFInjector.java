package com.sytenia.cif.guice.inject;

import com.google.inject.Guice;
import com.google.inject.name.Names;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Makes objects through Guice, with each setting of manager.properties, or the system property of its name, bound as @Named.
 */
public final class CIFInjector {

    public static Object createInstance(final Class<?> type) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = CIFInjector.class.getResourceAsStream("/manager.properties")) {
            settings.load(in);
        }
        settings.replaceAll((key, value) -> System.getProperty((String) key, (String) value));
        return Guice.createInjector(binder -> Names.bindProperties(binder, settings)).getInstance(type);
    }
}

package com.welvitro.virtservercli.common.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Values kept between runs, such as the last server and the session token, in a properties file
 * in the user's home folder. Every change is saved at once.
 */
public class PropertyTools {
    private static PropertyTools instance;

    private final File file = new File(System.getProperty("user.home"), ".virtservercli.properties");
    private final Properties properties = new Properties();

    private PropertyTools() {
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static synchronized PropertyTools getInstance() {
        if (instance == null) {
            instance = new PropertyTools();
        }
        return instance;
    }

    /**
     * Null when the key has no value.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
        save();
    }

    public void removeProperty(String key) {
        properties.remove(key);
        save();
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

package com.obvefen.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SDK settings, read from obvefen.properties beside this class. A system
 * property of the same name overrides a setting (so that a run can point
 * api.server.url at another server).
 */
public class ObveFenAndroidConfig {
    private static ObveFenAndroidConfig instance;
    private final Properties properties = new Properties();

    private ObveFenAndroidConfig() {
        try (InputStream in = ObveFenAndroidConfig.class.getResourceAsStream("obvefen.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("obvefen.properties cannot be read", e);
        }
    }

    public static synchronized ObveFenAndroidConfig getInstance() {
        if (instance == null)
            instance = new ObveFenAndroidConfig();
        return instance;
    }

    /**
     * @return the setting, or null when it is not set
     */
    public Object getConfigurationByKey(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public String serverUrl() {
        return (String) getConfigurationByKey("api.server.url");
    }
}

package com.batch.android.e;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The SDK's parameters: those shipped in parameters.properties, overridden by values set at run
 * time. Persisted values live in SharedPreferences, the others until reset().
 */
public final class ConfigManager
{
    private static final String PREFERENCES_NAME = "batch_parameters";

    private static ConfigManager instance;

    private final Properties shipped = new Properties();

    private final Map<String, String> memory = new HashMap<>();

    private final SharedPreferences preferences;

    private ConfigManager(Context context)
    {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try (InputStream in = ConfigManager.class.getResourceAsStream("parameters.properties")) {
            shipped.load(in);
        } catch (Exception e) {
            Logger.error("Error while reading the shipped parameters", e);
        }
    }

    public static synchronized ConfigManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    /**
     * Forget the values that are not persisted, the next getInstance reads everything again
     */
    public static synchronized void reset()
    {
        instance = null;
    }

    /**
     * Get a value: set at run time, else persisted, else shipped
     *
     * @return the value or null
     */
    public synchronized String get(String key)
    {
        if (memory.containsKey(key)) {
            return memory.get(key);
        }
        return preferences.getString(key, shipped.getProperty(key));
    }

    /**
     * Get a parameter, same lookup as {@link #get(String)}
     */
    public String getParameter(String key)
    {
        return get(key);
    }

    /**
     * Set a value
     *
     * @param persist true to keep it in SharedPreferences, false to keep it until reset
     */
    public synchronized void set(String key, String value, boolean persist)
    {
        if (persist) {
            memory.remove(key);
            preferences.edit().putString(key, value).apply();
        } else {
            memory.put(key, value);
        }
    }
}

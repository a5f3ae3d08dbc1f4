/*
 * Keeps one instance, created eagerly; UpdateCheckTask sets updatesAvailable when it finds a newer
 * build.
 */
package com.fenlara.lib.data;

/**
 * App-wide state kept while the process lives.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public boolean updatesAvailable = false;

    public static ConfigManager getInstance() {
        return instance;
    }
}

// Stand-in for me.dozen.dpreference.DPreference (DPreference library): the settings interface the app's
// ConfigImpl implements, with the methods it overrides.
package me.dozen.dpreference;

import java.util.Set;

public interface DPreference {
    boolean getPrefBoolean(String key, boolean defaultValue);

    void setPrefBoolean(String key, boolean value);

    Set<String> getPrefStringSet(String key, Set<String> defaultValue);

    void setPrefStringSet(String key, Set<String> value);

    int getPrefInt(String key, int defaultValue);

    void setPrefInt(String key, int value);

    long getPrefLong(String key, long defaultValue);

    void setPrefLong(String key, long value);

    String getPrefString(String key, String defaultValue);

    void setPrefString(String key, String value);

    void removePreference(String key);
}

package com.ralvovio.utils;

import android.app.Application;

import com.ralvovio.common.data.MkvPreferenceDataStore;
import com.ralvovio.utils.secret.MD5;
import com.ralvovio.utils.secret.SecretHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Settings kept by ConfigImpl, through SecretHelper's cipher, read back the same after a restart
 * (a new SecretHelper and a new ConfigImpl).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigImplTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        MkvPreferenceDataStore.Companion.init(app);
        SecretHelper.init(app);
    }

    /**
     * A new ConfigImpl, as after a restart of the app (getInstance keeps one per process).
     */
    private ConfigImpl restart() throws Exception {
        SecretHelper.init(app);
        Constructor<ConfigImpl> constructor = ConfigImpl.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void settingsReadBackAfterARestart() throws Exception {
        ConfigImpl config = restart();
        config.setPrefString("pref_routing_mode", "1");
        config.setPrefStringOrderedSet("ordered", new LinkedHashSet<>(Arrays.asList("z", "a")));

        ConfigImpl again = restart();
        assertEquals("1", again.getPrefString("pref_routing_mode", "0"));
        assertEquals(Arrays.asList("z", "a"), Arrays.asList(again.getPrefStringOrderedSet("ordered", null).toArray()));
    }

    @Test
    public void absentEmptyAndRemovedGiveTheDefault() throws Exception {
        ConfigImpl config = restart();
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        assertSame(ordered, config.getPrefStringOrderedSet("none", ordered));
        config.setPrefString("k", "");
        assertEquals("d", config.getPrefString("k", "d"));
        config.setPrefString("k", "v");
        config.removePreference("k");
        assertEquals("d", config.getPrefString("k", "d"));
    }

    @Test
    public void keysAreHashedAndStringsEncrypted() throws Exception {
        restart().setPrefString("pref_routing_mode", "secret value");
        MkvPreferenceDataStore store = new MkvPreferenceDataStore("_v2", null, true);
        assertNull(store.getString("pref_routing_mode"));
        String stored = store.getString(MD5.encode("pref_routing_mode"));
        assertNotNull(stored);
        assertFalse(stored.contains("secret value"));
    }

    @Test
    public void anUnusableKeyFallsBackToThePrefixedHexCipher() throws Exception {
        app.getSharedPreferences("_ks", 0).edit().putString("k", "AAAA").commit();
        restart().setPrefString("s", "v");
        String stored = new MkvPreferenceDataStore("_v2", null, true).getString(MD5.encode("s"));
        assertTrue(stored.startsWith(MD5.encode(app.getPackageName()).toUpperCase()));
        assertEquals("v", restart().getPrefString("s", "d"));
    }

    @Test
    public void secretHelperGuardsEmptyTextAndPassesForeignTextThrough() {
        SecretHelper helper = SecretHelper.getInstance();
        assertEquals("", helper.encryptNew(""));
        assertEquals("", helper.decryptNew(null));
        // text the keystore did not encrypt comes back unchanged
        assertEquals("plain", helper.decrypt("plain"));
    }
}

/*
 * Drives the TalvotixClient singleton under Robolectric. setup registers package and locale
 * receivers and a process lifecycle observer, which feed the three callbacks until dispose removes
 * them. The device getters answer from the app's settings, configuration and package manager.
 * Legacy migration turns old SharedPreferences files into filtered JSON files under the files
 * directory, and a later cleanup deletes both. tearDown disposes the singleton and restores the
 * locale, qualifiers and ad tracking flag that the tests change.
 */
package com.talvotix.androidsdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import dragon.virtual.pet.gamenative.DragonActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TalvotixClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TalvotixClient client = TalvotixClient.getInstance();
    private final Locale locale = Locale.getDefault();
    private final String qualifiers = RuntimeEnvironment.getQualifiers();

    @After
    public void tearDown() {
        // The instance is shared and a repeated setup is ignored. An undisposed client would
        // therefore carry one test's receivers and callbacks into the next.
        client.dispose();
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        Locale.setDefault(locale);
        RuntimeEnvironment.setQualifiers(qualifiers);
    }

    /**
     * Counts registered receivers whose filter lists the action, so a test can check that setup
     * registers exactly one and dispose removes it.
     */
    private long receivers(String action) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(action)).count();
    }

    /**
     * ProcessLifecycleOwner's lifecycle is a LifecycleRegistry, and its observer count shows
     * whether the client's observer is attached.
     */
    private int observers() {
        return ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
    }

    @Test
    public void setupDeliversCallbacksUntilDispose() {
        // Running the androidx startup provider initializes ProcessLifecycleOwner, so activity
        // starts and stops reach the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider.class, "dragon.virtual.pet.game.androidx-startup");
        // Other observers may already be attached, so later counts are compared with this
        // baseline.
        int baseObservers = observers();
        List<Object> events = new ArrayList<>();
        client.setup(app);
        client.setForegroundStateChangeCallback(events::add);
        client.setLocaleChangeCallback((country, language) -> events.add(country + "/" + language));
        client.setNewPackageInstallCallback(events::add);
        assertEquals(1, receivers(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(1, receivers(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(baseObservers + 1, observers());

        // Already foreground after setup: the first start is no transition.
        ActivityController<DragonActivity> activity = Robolectric.buildActivity(DragonActivity.class).setup();
        // ProcessLifecycleOwner reports the stop only after a 700 ms delay. The looper is idled
        // that long to produce the false event.
        activity.pause().stop();
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        client.setup(app); // ignored: must not mark the app foreground again
        // Starting the activity again brings the process back to the foreground, which gives the
        // true event.
        activity.start().resume();
        assertEquals(Arrays.asList(false, true), events);
        events.clear();

        // The callback receives the package name taken from the broadcast's "package:" data URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.x")));
        // The German qualifiers take effect before the locale broadcast, so the callback reads
        // "DE" and "de-DE".
        RuntimeEnvironment.setQualifiers("de-rDE");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling delivers both broadcasts, so their events are recorded before those from
        // tweakUserLocale.
        ShadowLooper.idleMainLooper();
        client.tweakUserLocale("fr-CA");
        client.tweakUserLocale("fr"); // no region: country "US"
        client.tweakUserLocale(""); // no language: "en-US"
        assertEquals(Arrays.asList("com.example.x", "DE/de-DE", "CA/fr-CA", "US/fr", "US/en-US"), events);

        client.dispose();
        // dispose unregisters both receivers and removes the lifecycle observer, which brings the
        // count back to the baseline.
        assertEquals(0, receivers(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(0, receivers(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(baseObservers, observers());
        // After dispose the client rejects getAndroidId with an IllegalStateException.
        assertThrows(IllegalStateException.class, client::getAndroidId);
        activity.pause().stop().destroy();
        ShadowLooper.idleMainLooper(700, MILLISECONDS); // leave ProcessLifecycleOwner stopped
    }

    @Test
    public void devicePropertiesComeFromTheApp() {
        // Seeds the secure settings value that getAndroidId is expected to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        client.setup(app);
        assertEquals("a1b2c3", TalvotixClient.getInstance().getAndroidId()); // the client that was set up
        assertFalse(client.isTablet());
        assertTrue(client.isPackageInstalled(app.getPackageName()));
        assertFalse(client.isPackageInstalled("com.example.missing"));
        assertEquals(1399L, client.getBuildNumber());
        // Robolectric's default qualifiers give an en-US locale.
        assertEquals("US", client.getCountryCode());
        assertEquals("en-US", client.getLanguageWithRegion());
        assertNotNull(client.getGpsAdId());

        // In "fr-large", the language has no region, so getCountryCode is null and the language
        // tag is "fr". The large screen size (3) makes isTablet true.
        RuntimeEnvironment.setQualifiers("fr-large");
        assertTrue(client.isTablet());
        assertNull(client.getCountryCode());
        assertEquals("fr", client.getLanguageWithRegion());
        // With ad tracking limited, getGpsAdId returns null.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        assertNull(client.getGpsAdId());
    }

    /**
     * Reads a whole file and parses it as a single JSON object.
     */
    private static JSONObject json(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath())));
    }

    /**
     * keyValues alternates keys and values. commit writes synchronously, so the migration sees the
     * values at once.
     */
    private void put(String prefs, String... keyValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
        editor.commit();
    }

    @Test
    public void legacyMigrationWritesFilteredJsonAndCleansUp() throws Exception {
        // "dup" is in both the general and the session file, and the migrated result keeps the
        // session value.
        put("gandalf.general.prefs", "level", "7", "dup", "general");
        put("gandalf.session.prefs", "dup", "session");
        // Only some keys survive. From the counters, "a.global_clicks" and "b.counter_x" are kept
        // and "c.local" is dropped; from lto, "counter.offer" is kept and "offer.seen" is dropped.
        // "sdkOnly" is left out while the general file has data, so prefs holds just two entries.
        put("gandalf.counter.prefs", "a.global_clicks", "1", "b.counter_x", "2", "c.local", "3");
        put("gandalf.lto.prefs", "counter.offer", "4", "offer.seen", "5");
        put("sdk.general.prefs", "sdkOnly", "6");
        client.setup(app);
        client.startLegacyDataMigration();

        File files = app.getFilesDir();
        // The legacy paths sit under the files directory, as "prefs" and "analytics/" followed by
        // the given name.
        assertEquals(new File(files, "prefs").getPath(), client.getLegacyPrefsFile());
        assertEquals(new File(files, "analytics/tap").getPath(), client.getLegacyAnalyticsFile("tap"));
        JSONObject prefs = json(client.getLegacyPrefsFile());
        assertEquals(2, prefs.length());
        assertEquals("7", prefs.getString("level"));
        assertEquals("session", prefs.getString("dup"));
        JSONObject counters = json(client.getLegacyCountersFile());
        assertEquals(2, counters.length());
        assertEquals("2", counters.getString("b.counter_x"));
        assertTrue(counters.has("a.global_clicks"));
        JSONObject lto = json(client.getLegacyLtoPrefsFile());
        assertEquals(1, lto.length());
        assertEquals("4", lto.getString("counter.offer"));

        File analytics = new File(client.getLegacyAnalyticsFile("tap"));
        // A file placed inside the analytics directory checks that cleanup removes the whole tree,
        // contents included.
        assertTrue(analytics.mkdirs() && new File(analytics, "e1").createNewFile());
        client.cleanLegacyDataAfterMigration();
        // The main looper is idled before checking so that any cleanup work posted there has run.
        ShadowLooper.idleMainLooper();
        assertFalse(new File(client.getLegacyPrefsFile()).exists());
        assertFalse(new File(client.getLegacyCountersFile()).exists());
        assertFalse(new File(client.getLegacyLtoPrefsFile()).exists());
        assertFalse(new File(files, "analytics").exists());
        assertTrue(app.getSharedPreferences("gandalf.general.prefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("gandalf.counter.prefs", Context.MODE_PRIVATE).getAll().isEmpty());

        // With "gandalf.general.prefs" now empty, a new migrator reads the "sdk.*" domain.
        new LegacyDataMigrator(app).startLegacyDataMigration();
        // Now only the "sdk" key is written, as an exact one-entry object.
        assertEquals("{\"sdkOnly\":\"6\"}", json(client.getLegacyPrefsFile()).toString());
    }
}

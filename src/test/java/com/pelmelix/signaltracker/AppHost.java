/*
 * Prepares a fresh application process for tests: it grants the normal permissions, registers free
 * storage, clears leftover singletons, creates the manifest's content providers, reruns the
 * Application's onCreate and idles the loopers. installProviders can also be called on its own.
 */
package com.pelmelix.signaltracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Test and start helper: the parts of the device that Robolectric leaves out. */
public final class AppHost {
    /**
     * Holds static helpers only, so it is not instantiated.
     */
    private AppHost() {
    }

    /**
     * Starts the app as a new process does: the process-wide singletons that outlive a Robolectric
     * test are dropped, the providers are created, the Application's onCreate runs again and the
     * signal monitor finishes its set-up.
     */
    public static void startApp() throws Exception {
        // As installation does: normal permissions are granted, and the device has free storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // Singletons are cleared before providers and onCreate rebuild them. Otherwise onCreate
        // could pick up instances left over from an earlier test.
        jallenex.SignalMonitorTest.resetSingletons();
        com.pelmelix.utility.PermissionChecker.instance = null;
        installProviders();
        RuntimeEnvironment.getApplication().onCreate();
        // The SignalMonitor handler's looper is idled first, then the main looper, so set-up
        // posted to either has run before startApp returns.
        shadowOf(jallenex.SignalMonitor.instance.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the manifest's content providers (WorkManager's and Picasso's initializers), as
     * Android does when the app's process starts. WorkManager's process-wide instance outlives a
     * Robolectric test, so it is dropped first.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both static fields are cleared by reflection. getDeclaredField throws
        // NoSuchFieldException if WorkManagerImpl lacks either field, which makes the start fail.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The providers are read from the app's own package info, which describes what the
        // manifest declares.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Each provider is created from its class name and registered under its authority.
            // Class.forName throws if a declared provider class is not on the test classpath.
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }
}

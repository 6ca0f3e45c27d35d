/*
 * The constructor completes the first TaskCompletionSource at once, so its task is already
 * finished whenever it is read; setting another result on that same source would throw.
 */
package settings;

import com.google.android.gms.tasks.TaskCompletionSource;

import config.Settings;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the current crash-report settings, and a task that completes with them.
 */
public class SettingsController implements SettingsRequest {
    public final AtomicReference<TaskCompletionSource<Settings>> settingsSource = new AtomicReference<>(new TaskCompletionSource<>());
    private final Settings settings;

    public SettingsController(Settings settings) {
        this.settings = settings;
        settingsSource.get().setResult(settings);
    }

    public Settings getSettings() {
        return settings;
    }
}

package settings;

/**
 * Where crash-report settings are asked for; SettingsController answers.
 */
public interface SettingsRequest {
}

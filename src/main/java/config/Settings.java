/*
 * Wraps one immutable flag, whether reports are collected, in a FeatureFlags object built once in
 * the constructor; getFeatureFlags and the public field give the same object.
 */
package config;

/**
 * Crash-report settings: which features are on.
 */
public class Settings {
    public final FeatureFlags featureFlags;

    public Settings(boolean collectReports) {
        this.featureFlags = new FeatureFlags(collectReports);
    }

    public FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

    public static class FeatureFlags {
        public final boolean collectReports;

        public FeatureFlags(boolean collectReports) {
            this.collectReports = collectReports;
        }
    }
}

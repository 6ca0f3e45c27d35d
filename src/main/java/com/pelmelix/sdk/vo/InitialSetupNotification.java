/*
 * Carries one step of setup progress: a percentage together with the message shown for it.
 */
package com.pelmelix.sdk.vo;

/**
 * Progress of the SDK's initial setup, handed to the initial-setup listeners.
 */
public class InitialSetupNotification {
    public int percentage;
    public String message;

    public InitialSetupNotification(int percentage, String message) {
        this.percentage = percentage;
        this.message = message;
    }
}

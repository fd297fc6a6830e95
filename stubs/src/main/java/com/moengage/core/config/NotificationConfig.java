/*
 * Only keeps both icon ids.
 */
package com.moengage.core.config;

/**
 * Stand-in for MoEngage's notification settings: keeps the two icon resource ids it is given.
 */
public final class NotificationConfig {
    public final int smallIcon;
    public final int largeIcon;

    public NotificationConfig(int smallIcon, int largeIcon) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }
}

/*
 * Builder only stores its arguments in public fields; it has no build step.
 */
package com.moengage.core;

import android.app.Application;

import com.moengage.core.config.NotificationConfig;

/**
 * Stand-in for MoEngage's SDK entry, a push engagement service that no registry here serves. Its
 * builder keeps what it is given, so a run can show the app id and icons it got.
 */
public final class MoEngage {
    private MoEngage() {
    }

    public static final class Builder {
        public final Application application;
        public final String appId;
        public NotificationConfig notificationConfig;

        public Builder(Application application, String appId) {
            this.application = application;
            this.appId = appId;
        }

        public Builder configureNotificationMetaData(NotificationConfig notificationConfig) {
            this.notificationConfig = notificationConfig;
            return this;
        }
    }
}

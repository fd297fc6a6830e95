/*
 * initialize only stores the builder, ignoring context.
 */
package com.moengage.unity.wrapper;

import android.content.Context;

import com.moengage.core.MoEngage;

/**
 * Stand-in for MoEngage's Unity initializer: keeps the builder it was last initialised with.
 */
public final class MoEInitializer {
    public static volatile MoEngage.Builder initialized;

    private MoEInitializer() {
    }

    public static void initialize(Context context, MoEngage.Builder builder) {
        initialized = builder;
    }
}

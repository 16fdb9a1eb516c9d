/*
 * Wraps one process-wide Google Analytics tracker that is held in a static field. configure must
 * run first: it reads the tracking id from a string resource named GAACOUNTID, and every send
 * method then borrows that shared tracker. Each send sets the screen name on the tracker, sends
 * one hit (an event, an exception or an app view), then resets the screen name to null. This keeps
 * the name from carrying into later hits sent through the same tracker. Exception hits are
 * described by the class and line of the first stack frame of the innermost cause.
 */
package br.com.cyrorel.lib.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ISulAnalyticsTracker {
    /**
     * Shared by all methods; stays null until configure succeeds.
     */
    private static Tracker mGaTracker;

    public static void configure(Context ctx) {
        try {
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws
            // NotFoundException, which is rewrapped below as a RuntimeException with setup
            // instructions.
            int resID = ctx.getResources().getIdentifier(
                    "GAACOUNTID", "string", ctx.getPackageName());
            mGaTracker = GoogleAnalytics.getInstance(ctx).newTracker(
                    ctx.getResources().getString(resID));
            mGaTracker.enableAdvertisingIdCollection(true);
            // A rate of 100.0 keeps every hit instead of sampling a share of them.
            mGaTracker.setSampleRate(100.0d);
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException(
                    "Não foi configurado o Google Analytics deste projeto. Verifique strings.xml e cadastre GAACOUNTID.");
        }
    }

    public static synchronized Tracker getTracker() {
        return mGaTracker;
    }

    public static void sendEvent(String screen, HitBuilders.EventBuilder event) {
        // Fails fast when configure was never called or failed.
        if (mGaTracker == null)
            throw new RuntimeException("Google Analytics was not setup properly.");
        mGaTracker.setScreenName(screen);
        mGaTracker.send(event.build());
        mGaTracker.setScreenName(null);
    }

    public static void sendEvent(ISulActivity screen, HitBuilders.EventBuilder event) {
        if (mGaTracker == null)
            throw new RuntimeException("Google Analytics was not setup properly.");
        mGaTracker.setScreenName(screen.getScreenName());
        mGaTracker.send(event.build());
        mGaTracker.setScreenName(null);
    }

    public static void sendException(ISulActivity screen, Throwable e, boolean fatal) {
        mGaTracker.setScreenName(screen.getScreenName());
        Throwable rootCause;
        // Walks the cause chain to the innermost throwable; stopping when getCause() returns the
        // same object keeps a self-referencing cause from looping forever. Example: a
        // RuntimeException wrapping an IOException reports the IOException's top frame, as
        // ClassName:line.
        for (rootCause = e;
             rootCause.getCause() != null && rootCause.getCause() != rootCause;
             rootCause = rootCause.getCause()) {
        }
        mGaTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(rootCause.getStackTrace()[0].getClassName() + ":"
                        + rootCause.getStackTrace()[0].getLineNumber())
                .setFatal(fatal)
                .build());
        mGaTracker.setScreenName(null);
    }

    public static void sendException(String screen, Throwable e, boolean fatal) {
        mGaTracker.setScreenName(screen);
        Throwable rootCause;
        for (rootCause = e;
             rootCause.getCause() != null && rootCause.getCause() != rootCause;
             rootCause = rootCause.getCause()) {
        }
        mGaTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(rootCause.getStackTrace()[0].getClassName() + ":"
                        + rootCause.getStackTrace()[0].getLineNumber())
                .setFatal(fatal)
                .build());
        mGaTracker.setScreenName(null);
    }

    public static void sendScreen(ISulActivity screen) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screen.getScreenName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.setScreenName(null);
    }

    public static void sendScreen(ISulMapsActivity screen) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screen.getScreenName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.setScreenName(null);
    }

    public static void sendScreen(String screen) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.setScreenName(null);
    }
}

/*
 * Holds what a reader shares with its document and views: the host activity for assets and screen
 * density, library paths set by the host, and a prepared flag. prepare and reset bracket one load,
 * and isPrepared lets the reader skip preparing twice; the activity and paths survive reset.
 */
package com.quaviza.common;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;

/**
 * The engine state that a reader shares with its document and views: the host activity and the
 * library paths the host hands in.
 */
public class ReaderEngine {
    /**
     * Null until setActivity; getAssets and dpToPx both cope with that.
     */
    private Activity activity;
    private String binLibPath;
    private String resLibPath;
    private String libraryPath;
    /**
     * False until prepare runs, and back to false after reset.
     */
    private boolean prepared = false;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Forgets a previous load, so the next one prepares again; activity and paths stay.
     */
    public void reset() {
        prepared = false;
    }

    /**
     * Readies the engine for a load: the library folder is created when one was set.
     */
    public void prepare() {
        // A null or empty path skips folder creation; prepared is set either way.
        if (libraryPath != null && libraryPath.length() > 0) {
            new File(libraryPath).mkdirs();
        }
        prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setBinLibPath(String path) {
        binLibPath = path;
    }

    public void setResLibPath(String path) {
        resLibPath = path;
    }

    public void setLibraryPath(String path) {
        libraryPath = path;
    }

    /**
     * The activity's assets, or null without an activity.
     */
    public AssetManager getAssets() {
        // Callers must handle null when no activity has been set.
        return activity == null ? null : activity.getAssets();
    }

    public float dpToPx(float dp) {
        // Without an activity the density counts as 1, so dp comes back unchanged; with density
        // 2.0, 10 dp gives 20 px.
        if (activity == null) {
            return dp;
        }
        return dp * activity.getResources().getDisplayMetrics().density;
    }
}

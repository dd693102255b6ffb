/*
 * execute stores the path and starts a thread named PPTLoad that runs run. run takes the host's
 * document, loads or reloads it, and posts LOAD_DONE with the resulting code. cancel only
 * suppresses that post; the work itself still runs.
 */
package com.LorriLor;

import com.quaviza.common.ErrorCode;

/**
 * Loads off the UI thread: a new file through PPTDocument.load, the reload after a password check
 * through PPTDocument.reload. The result goes to the UI thread unless the task was cancelled.
 */
class LoadTask implements Runnable {
    private final LorriLor host;
    /**
     * When true run calls load(path); when false it calls reload, path goes unused and SUCCESS's
     * code is posted.
     */
    boolean newFile = true;
    private String path;
    private Thread thread;
    private volatile boolean cancelled = false;

    LoadTask(LorriLor host) {
        this.host = host;
    }

    void execute(String path) {
        this.path = path;
        thread = new Thread(this, "PPTLoad");
        thread.start();
    }

    void cancel(boolean interrupt) {
        cancelled = true;
        if (interrupt && thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        PPTDocument document = host.getDocument();
        // Without a document nothing is posted, so no LOAD_DONE arrives.
        if (document == null) {
            return;
        }
        ErrorCode error = ErrorCode.SUCCESS;
        if (newFile) {
            error = document.load(path);
        } else {
            document.reload();
        }
        if (!cancelled) {
            host.postToUi(UiPostTask.LOAD_DONE, error.getCode());
        }
    }
}

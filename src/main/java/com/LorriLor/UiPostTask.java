/*
 * LorriLor.postToUi creates it with a message and an argument. For LOAD_DONE, run maps the
 * argument back to its ErrorCode and hands that code to loadDone.
 */
package com.LorriLor;

import com.quaviza.common.ErrorCode;

/**
 * A message posted through LorriLor.postToUi, run on the UI thread unless the reader has finished
 * since.
 */
class UiPostTask implements Runnable {
    /** The load has ended; argument is the ErrorCode's code. */
    static final int LOAD_DONE = 1;

    private final LorriLor host;
    private final int message;
    private final int argument;

    UiPostTask(LorriLor host, int message, int argument) {
        this.host = host;
        this.message = message;
        this.argument = argument;
    }

    @Override
    public void run() {
        if (host.isFinished()) {
            return;
        }
        if (message == LOAD_DONE) {
            // A code that matches no ErrorCode calls nothing.
            for (ErrorCode error : ErrorCode.values()) {
                if (error.getCode() == argument) {
                    host.loadDone(error);
                }
            }
        }
    }
}

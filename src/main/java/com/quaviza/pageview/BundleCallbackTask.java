/*
 * Posted to the UI thread by notifyCallbackWithBundle, it hands the stored bundle to listener
 * action 221 as both arguments, but only when a listener is set.
 */
package com.quaviza.pageview;

import android.os.Bundle;

class BundleCallbackTask implements Runnable {
    final PptxReaderController controller;
    final Bundle bundle;

    BundleCallbackTask(PptxReaderController controller, Bundle bundle) {
        this.controller = controller;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (this.controller.listener != null) {
            this.controller.listener.callbackAction(221, this.bundle, this.bundle);
        }
    }
}

/*
 * Stand-in for the host app's reader interface: the host loads a reader plug-in and drives it
 * through these calls. Only the members that the two readers override are here.
 */
package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

public interface IReader {
    void setActivity(Activity activity);

    void setRootView(View rootView);

    void setListener(IReaderCallbackListener listener);

    void setLibsPath(String binLibPath, String resLibPath);

    void openBook(String filePath, String password);

    void doAction(int actionId, Object obj, Object out);

    boolean isDocumentTop();

    void toFinish();
}

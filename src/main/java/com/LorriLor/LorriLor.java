/*
 * Implements the host's IReader contract for a slide document: the host calls setActivity, then
 * setRootView, then openBook, drives the reader through numeric doAction requests and ends it with
 * toFinish. openBook resets the engine and starts a LoadTask, whose loadDone creates a
 * PageController bound to the active view and reports the result through the listener. viewMode
 * switches between the page view (0) and a secondary full view (1). Both views share viewWidth and
 * viewHeight, which are reordered to match the orientation on each switch, and savedOrientation
 * holds -2 when there is no orientation to restore.
 */
package com.LorriLor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import dalvik.system.DexClassLoader;

public class LorriLor implements IReader {
    private final String TAG = "LorriLor";
    /**
     * Created by both constructors and reset at each openBook; setActivity and setLibsPath pass
     * their values on to it.
     */
    private com.quaviza.common.ReaderEngine engine;
    /**
     * Built lazily by setRootView from the engine, then released and set to null by toFinish; most
     * doAction cases check it for null before use.
     */
    public PPTDocument document;
    IReaderCallbackListener listener = null;
    private FrameLayout rootLayout = null;
    PPTPageView pageView = null;
    private SecondaryView secondaryView = null;
    Activity activity = null;
    ReaderExtension extension = null;
    PageController pageController = null;
    private PageBitmapRenderer pageBitmapRenderer;

    /**
     * Set only by a successful loadDone and cleared by openBook and toFinish; it gates
     * showSecondaryView and the forwarding of size changes in action 3.
     */
    boolean opened = false;
    /**
     * Set by toFinish; PPTDocument.load reads it through isFinished, so an exception raised while
     * shutting down is reported as success.
     */
    private boolean finished = false;
    private boolean nightMode = false;
    private Thread thread = null;
    // restore
    int startPosition = 0;
    /**
     * Filled by action 7, where a position of -1 becomes 0 and a scale of zero or less becomes
     * 1.0, e.g. Position -1 and Scale 0 give page 0 at scale 1.0.
     */
    float startScale = 1.0f;
    boolean restoreRequested = false;
    /**
     * 0 while the page view is shown and 1 while the secondary view is; it picks which view
     * receives size changes, the controller and back handling.
     */
    private int viewMode;
    /**
     * -2 means nothing to restore; otherwise it holds the orientation that showSecondaryView
     * replaced, which hideSecondaryView and toFinish put back.
     */
    private int savedOrientation = -2;
    /**
     * Start as the display size in setActivity, are overwritten by action 3, and have their larger
     * and smaller values reordered on each view switch.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    com.quaviza.common.LoadOptions loadOptions = null;
    /**
     * Passed to FormatUtils.getTypeName to fill the realtype entry of every load result.
     */
    public int docType = 1;

    public LorriLor() {
        engine = new com.quaviza.common.ReaderEngine();
    }

    public LorriLor(com.quaviza.common.LoadOptions loadOptions) {
        this.loadOptions = loadOptions;
        engine = new com.quaviza.common.ReaderEngine();
    }

    /**
     * Must run before setRootView, which sizes the page view from the display width and height
     * read here; activity must be non-null.
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        engine.setActivity(activity);
        viewWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();
        viewHeight = this.activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * rootView must be a FrameLayout. Each call creates a new full-size page view, adds it and
     * returns to page view mode, while the document is created only on the first call.
     */
    @Override
    public synchronized void setRootView(View rootView) {
        if (document == null)
            document = new PPTDocument(engine, this);

        viewMode = 0;
        rootLayout = (FrameLayout) rootView;

        // construct page view
        pageView = new PPTPageView(this);
        pageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        // Uses the size recorded by setActivity or by action 3.
        pageView.setViewSize(viewWidth, viewHeight);
        rootLayout.addView(pageView);
    }

    /**
     * Does nothing until a load has succeeded and the document has slides, so pageController
     * exists whenever the body runs.
     */
    public synchronized void showSecondaryView() {
        if (opened) {
            if (document == null || document.isEmpty()) {
                return;
            }

            viewMode = 1;
            secondaryView = new SecondaryView(this);
            secondaryView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

            // Remembered so that hideSecondaryView can put it back; it is set to -2 below when no
            // change is requested.
            savedOrientation = activity.getRequestedOrientation();

            if (document != null) {
                // A wider-than-tall page asks for landscape and any other page asks for portrait,
                // e.g. 720x540 slides under a portrait request save portrait and request
                // landscape. When the wanted orientation is already requested, nothing changes and
                // nothing is saved.
                if ((document.getPageWidth() > document.getPageHeight())
                        && (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if ((document.getPageWidth() <= document.getPageHeight())
                        && (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    savedOrientation = -2;
                }
            }

            int curWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int curHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

            // update secondView size
            int maxSize = Math.max(viewWidth, viewHeight);
            int minSize = Math.min(viewWidth, viewHeight);
            // The display may still report its old shape just after a request, so a requested
            // portrait wins over it.
            if ((activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    || (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && curWidth > curHeight)) {
                // For example, 1080 wide by 1920 tall with landscape requested becomes 1920 by
                // 1080; the pair is only reordered, never resized.
                viewWidth = maxSize;
                viewHeight = minSize;
            } else {
                viewWidth = minSize;
                viewHeight = maxSize;
            }

            secondaryView.setViewSize(viewWidth, viewHeight);
            // Index 0 places it beneath the existing children; the page view is hidden below so it
            // does not cover the secondary view.
            rootLayout.addView(secondaryView, 0);

            // Asks the controller to update while the page view is still its active view, before
            // that view is recycled and the controller moves to the secondary view.
            updatePageView();
            pageView.recycle();

            pageController.setActiveView(secondaryView);

            pageView.setVisibility(View.GONE);
            // The secondary view opens on the page the page view was showing.
            secondaryView.gotoPage(pageView.getCurrentPage());
            secondaryView.show();
        }
    }

    /**
     * Expects showSecondaryView to have created secondaryView. The page reached there is read
     * before that view is torn down, and the page view reopens on it.
     */
    public synchronized void hideSecondaryView() {
        viewMode = 0;
        if (savedOrientation != -2) {
            activity.setRequestedOrientation(savedOrientation);
        }

        int position = secondaryView.getCurrentPage();
        rootLayout.removeView(secondaryView);
        updatePageView();
        secondaryView.recycle();
        secondaryView.finish();
        secondaryView = null;

        pageController.setActiveView(pageView);

        int curWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int curHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

        // update view size
        int maxSize = Math.max(viewWidth, viewHeight);
        int minSize = Math.min(viewWidth, viewHeight);
        // Unlike showSecondaryView, only the display's current shape is consulted here, e.g.
        // viewWidth 1080 and viewHeight 1920 on a display reporting 1920x1080 become 1920 by 1080.
        if (curWidth > curHeight) {
            viewWidth = maxSize;
            viewHeight = minSize;
        } else {
            viewWidth = minSize;
            viewHeight = maxSize;
        }

        pageView.setViewSize(viewWidth, viewHeight);
        pageView.setVisibility(View.VISIBLE);
        pageView.gotoPage(position);
    }

    /**
     * Runs a UiPostTask with the message and argument on the UI thread; once toFinish has cleared
     * activity, the post is dropped.
     */
    public void postToUi(int message, int argument) {
        if (activity != null) {
            activity.runOnUiThread(new UiPostTask(this, message, argument));
        }
    }

    /**
     * Clears both flags and resets the engine so a new file starts from scratch; startLoad cancels
     * any load still running, and a password is supplied later through action 309.
     */
    @Override
    public synchronized void openBook(String filePath, String password) {
        engine.reset();
        opened = false;
        finished = false;

        startLoad(filePath, true);
    }

    @Override
    public void setListener(IReaderCallbackListener listener) {
        this.listener = listener;
    }

    // notify the listener that the view state changed
    public void notifyStateChanged() {
        if (listener != null) {
            // Reported to the host as action 12 with no data.
            listener.callbackAction(12, null, null);
        }
    }

    // single tap on screen
    public void onSingleTap(int x, int y) {
        if (listener != null) {
            listener.onSingleTap(x, y);
        }
    }

    /**
     * The gesture relays forward their values unchanged and do nothing when no listener is set.
     */
    public void onScrollBegin(float curPageNO) {
        if (listener != null) {
            listener.onScrollBegin(curPageNO);
        }
    }

    public void onScroll(float pos) {
        if (listener != null) {
            listener.onScroll(pos);
        }
    }

    public void onScrollEnd(float pos) {
        if (listener != null) {
            listener.onScrollEnd(pos);
        }
    }

    public void onScaleBegin(float scale) {
        if (listener != null) {
            listener.onScaleBegin(scale);
        }
    }

    public void onScaleEnd(float scale) {
        if (listener != null) {
            listener.onScaleEnd(scale);
        }
    }

    // send a bundle to the host
    public void sendBundleCallback(Bundle data) {
        if (listener != null) {
            // Sent as action 50 with the bundle as the second argument.
            listener.callbackAction(50, data, null);
        }
    }

    /**
     * Tears everything down in an order the load path relies on. finished is set before the
     * document is interrupted, so PPTDocument.load reports an exception raised by that interrupt
     * as success. release then clears the document's host, so a later load returns RELEASED. Every
     * field the views and callbacks use is nulled at the end, so postToUi and the listener relays
     * become no-ops.
     */
    @Override
    public synchronized void toFinish() {
        // Puts back the orientation replaced by the secondary view, if any.
        if (savedOrientation != -2) {
            activity.setRequestedOrientation(savedOrientation);
        }
        opened = false;
        finished = true;
        loadOptions = null;

        if (document != null) {
            document.interrupt();
            document.release();
        }

        if (pageBitmapRenderer != null) {
            pageBitmapRenderer.stop();
            pageBitmapRenderer = null;
        }

        cancelLoad();

        thread = null;

        if (pageController != null) {
            pageController.stop();
            pageController = null;
        }

        if (extension != null) {
            extension.setActive(false);
            extension = null;
        }

        if (rootLayout != null) {
            rootLayout.removeView(pageView);
            rootLayout.removeView(secondaryView);
        }
        if (pageView != null) {
            pageView.finish();
        }
        if (secondaryView != null) {
            secondaryView.finish();
        }

        rootLayout = null;
        pageView = null;
        secondaryView = null;
        activity = null;
        listener = null;
        document = null;
    }

    @Override
    public void setLibsPath(String binLibPath, String resLibPath) {
        engine.setBinLibPath(binLibPath);
        engine.setResLibPath(resLibPath);
    }

    public void setMainView(View rootView) {
    }

    public void addPlugin(DexClassLoader classLoader, String resourcePath) {
    }

    /**
     * True when there is no page view and the page view's answer otherwise, but always false while
     * the secondary view is shown.
     */
    @Override
    public boolean isDocumentTop() {
        boolean result = true;
        if (pageView != null) {
            result = pageView.isDocumentTop();
        }
        if (viewMode == 1) {
            result = false;
        }

        return result;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * Dispatches host requests by id: input is read from obj and answers are written into out,
     * each only when it is a Bundle; unknown ids are ignored.
     */
    @Override
    public void doAction(int actionId, Object obj, Object out) {
        switch (actionId) {
            case 1: {
                if ((null != out) && (out instanceof Bundle)) {
                    ((Bundle) out).putBoolean("scale", true);
                }
            }
            break;
            case 3: {
                if ((obj != null) && (obj instanceof Bundle)) {
                    // The host's size is taken as given unless landscape or reverse portrait is
                    // requested, which make the larger side the width or the height respectively;
                    // e.g. 1920x1080 under reverse portrait becomes 1080 wide by 1920 tall, while
                    // plain portrait keeps the values as sent.
                    viewWidth = ((Bundle) obj).getInt("view_width");
                    viewHeight = ((Bundle) obj).getInt("view_height");
                    // Without an activity, -2 matches neither branch, so the size stays as sent.
                    int orientation = activity == null ? -2 : activity.getRequestedOrientation();
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {    // landscape
                        viewWidth = Math.max(((Bundle) obj).getInt("view_width"), ((Bundle) obj).getInt("view_height"));
                        viewHeight = Math.min(((Bundle) obj).getInt("view_width"), ((Bundle) obj).getInt("view_height"));
                    } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        viewWidth = Math.min(((Bundle) obj).getInt("view_width"), ((Bundle) obj).getInt("view_height"));
                        viewHeight = Math.max(((Bundle) obj).getInt("view_width"), ((Bundle) obj).getInt("view_height"));
                    }

                    // Before a load succeeds the size is only stored; setRootView and the view
                    // switches pick it up later.
                    if (opened) {
                        if ((pageView != null) && (viewMode == 0)) {
                            pageView.onViewSizeChanged(viewWidth, viewHeight);
                        } else if ((secondaryView != null) && (viewMode == 1)) {
                            secondaryView.onViewSizeChanged(viewWidth, viewHeight);
                        }
                    }
                }
            }
            break;
            case 7: {
                if ((obj != null) && (obj instanceof Bundle)) {
                    // Only records the values; restoreRequested flags that they were supplied.
                    restoreRequested = true;
                    Bundle restoreBundle = (Bundle) obj;
                    startPosition = restoreBundle.getInt("Position");
                    startScale = restoreBundle.getFloat("Scale");
                    if (startScale <= 0) {
                        startScale = 1.0f;
                    }
                    if (startPosition == -1) {
                        startPosition = 0;
                    }
                }
            }
            break;
            case 8: {
                // The page view writes its own state into out; nothing happens without a page
                // view.
                if (pageView != null && out instanceof Bundle) {
                    pageView.fillState((Bundle) out);
                }
            }
            break;

            case 15: {
                if (obj != null && obj instanceof Bundle) {
                    Bundle bnd = (Bundle) obj;
                    // Each colour is applied only when its key is present, so a bundle can change
                    // one colour without the other.
                    if (pageView != null && bnd.containsKey("page_bgColor")){
                        pageView.setPageBackgroundColor(bnd.getInt("page_bgColor"));
                    }
                    if (pageView != null && bnd.containsKey("extral_bgColor")){
                        pageView.setExtraBackgroundColor(bnd.getInt("extral_bgColor"));
                    }
                }
            }
            break;

            case 22: {
                // Toggles between the page view and the secondary view.
                if (viewMode == 1) {
                    hideSecondaryView();
                } else {
                    showSecondaryView();
                }
            }
            break;

            case 20000:
            {
                // For a back press, closing the secondary view consumes it and answers handleBack
                // true; in the page view the answer is false.
                if (out != null && out instanceof Bundle) {
                    if (viewMode == 1) {
                        hideSecondaryView();
                        ((Bundle) out).putBoolean("handleBack", true);
                    } else {
                        ((Bundle) out).putBoolean("handleBack", false);
                    }
                }
            }
            break;
            case 10000:
            {
                if (null != out) {
                    if (out instanceof Bundle) {
                        ((Bundle) out).putString("version",
                                "%QUAVIZA_VERSION_STUB%");
                    }
                }
            }
            break;
            case 10001:
            {
                if (null != out && out instanceof Bundle) {
                    ((Bundle) out).putString("name","LorriLor");
                }
            }
            break;

            case 58: {
                if ((obj != null) && (obj instanceof Bundle)) {
                    Bundle bnd = (Bundle) obj;
                    // Each key is handled independently; the scroll query key only makes the
                    // reader answer extra_supported true.
                    if (pageView != null && bnd.containsKey("extra_title_height")) {
                        int height = bnd.getInt("extra_title_height");
                        pageView.setTitleHeight(height);
                    }
                    if (bnd.containsKey("extra_scroll_query_support")) {
                        if (out != null && out instanceof Bundle) {
                            ((Bundle)out).putBoolean("extra_supported", true);
                        }
                    }

                    // store size of bottom bar
                    if (pageView != null && bnd.containsKey("extra_bottom_height")) {
                        int bottomBarHeight = bnd.getInt("extra_bottom_height");
                        pageView.setBottomBarHeight(bottomBarHeight);
                    }
                }
            }
            break;

            case 309: {
                // validpass stays false when there is no document or the check fails. A correct
                // password restarts loading through startLoad with an empty path and open false,
                // which cancels any load in progress.
                String password = "";
                boolean validpass = false;

                if ((null != obj) && (obj instanceof Bundle)) {
                    password = ((Bundle) obj).getString("pwd");
                    if (null != document) {
                        validpass = document.checkPassword(password);
                        if (validpass) {
                            startLoad("",false);
                        }
                    }

                    // The answer is written whenever obj was a Bundle, even when there was no
                    // document.
                    if ((null != out) && (out instanceof Bundle)) {
                        ((Bundle) out).putBoolean("validpass", validpass);
                    }
                }
            }
            break;
            case 312: {
                // Tells the host that encrypted documents are supported.
                if ((null != out) && (out instanceof Bundle)) {
                    // 加密文档
                    ((Bundle) out).putBoolean("encryptEnabled", true);
                }
            }
            break;

            case 307: {
                if ((null != obj) && (obj instanceof Bundle)) {
                    Bundle bnd = (Bundle) obj;
                    if (null != pageView) {
                        // A missing progress key reads as 0.
                        int progress = bnd.getInt("progress");
                        pageView.gotoProgress(progress);
                    }
                }
            }
            break;
            case 332:{
                // Advertises that action 331 can render a page to a bitmap.
                if (null != out && out instanceof Bundle) {
                    ((Bundle) out).putBoolean("can_page2bmp", true);
                }
            }
            break;
            case 331: {
                if (document != null && obj instanceof Bundle) { // 起始页
                    // Missing keys default to 0; the render runs on its own thread, and its result
                    // comes back through sendBitmapCallback as action 302.
                    int pageNum = ((Bundle) obj).getInt("startpage", 0);
                    // 渲染尺寸
                    int width = ((Bundle) obj).getInt("width", 0);
                    int height = ((Bundle) obj).getInt("height", 0);
                    renderPageBitmap(pageNum, width, height);
                }
            }
            break;
            case 333: {
                // Reports every page with the document's single page size; document must be
                // non-null. A missing (no obj Bundle), negative or reversed range is replaced by all
                // pages, e.g. startpage 5 and endpage 2 on a 10-slide file yields 0..9 with ten
                // entries. With no slides the range becomes 0..-1 and the arrays are empty.
                if (out != null && out instanceof Bundle) {
                    int width = document.getPageWidth();
                    int height = document.getPageHeight();

                    int startPageNo = obj instanceof Bundle ? ((Bundle) obj).getInt("startpage", -1) : -1;
                    int endPageNo = obj instanceof Bundle ? ((Bundle) obj).getInt("endpage", -1) : -1;
                    // 起始页校验
                    if ((0 > startPageNo) || (0 > endPageNo)
                            || (startPageNo > endPageNo)) {
                        startPageNo = 0;
                        endPageNo = document.getPageCount() - 1;
                    }
                    // A valid range such as startpage 2 and endpage 4 gives 3 entries.
                    int pageCount = endPageNo - startPageNo + 1;

                    int[] widthArray = new int[pageCount];
                    int[] heightArray = new int[pageCount];

                    for (int i = 0; i < pageCount; i++) {
                        widthArray[i] = width;
                        heightArray[i] = height;
                    }

                    ((Bundle) out).putInt("startpage", startPageNo);
                    ((Bundle) out).putInt("endpage", endPageNo);
                    ((Bundle) out).putIntArray("page_width_arr", widthArray);
                    ((Bundle) out).putIntArray("page_height_arr", heightArray);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * The renderer is created on first use and reused, keeping the document it was created with;
     * each call starts a new render thread.
     */
    public void renderPageBitmap(int startPageNo, int width, int height) {
        if (pageBitmapRenderer == null) {
            pageBitmapRenderer = new PageBitmapRenderer(document, this);
        }

        // 异步
        pageBitmapRenderer.startRender(startPageNo, width, height);
    }

    /**
     * Reports the rendered bitmap, or null when rendering failed, as action 302 with an empty
     * bundle.
     */
    public void sendBitmapCallback(Bitmap bitmap) {
        if (listener != null) {
            Bundle extraOut = new Bundle();
            listener.callbackAction(302, extraOut,
                    bitmap);
        }
    }

    public ReaderExtension getExtension() {
        return extension;
    }

    /**
     * Requires a PageController, which is assigned only by a successful loadDone.
     */
    public void updatePageView() {
        pageController.updateView();
    }

    public boolean isFinished() {
        return finished;
    }

    public String getVersion() {
        return null;
    }

    /**
     * Cancels any running task first, so at most one LoadTask is held. cancelLoad always clears
     * loadTask, so the second check always builds a new task. openBook passes true for open and
     * the password path passes false.
     */
    void startLoad(String filePath, boolean open) {
        if (loadTask != null) {
            cancelLoad();
        }
        if (loadTask == null) {
            loadTask = new LoadTask(this);
            loadTask.newFile = open;
            loadTask.execute(filePath);
        }
    }

    /**
     * Forgets the task whether or not one was running.
     */
    void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    /**
     * Sends action 303 with the total page count and a finished flag in the third argument, and an
     * empty bundle as the second.
     */
    final void notifyPagesLoaded() {
        if (document != null) {
            int totalPage = document.getPageCount();

            Bundle initBackData = new Bundle();
            initBackData.putInt("totalpage", totalPage);
            initBackData.putBoolean("finish", true);
            listener.callbackAction(303, new Bundle(),
                    initBackData);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public PPTDocument getDocument() {
        return document;
    }

    /**
     * Sends action 210 with the error's numeric code and the message, which loadDone takes from
     * the document's errorMessage.
     */
    void sendError(com.quaviza.common.ErrorCode error, String message) {
        Bundle errBnd = new Bundle();
        errBnd.putInt("errcode", error.getCode());
        errBnd.putString("errmsg", message);

        if (listener != null) {
            listener.callbackAction(210, errBnd, null);
        }
    }

    LoadTask loadTask = null;

    /**
     * The LoadTask's result, on the UI thread: a success opens the document for the views and
     * reports 303, a failure reports 210; both then report 19.
     */
    void loadDone(com.quaviza.common.ErrorCode error) {
        // Cleared first so that startLoad and cancelLoad no longer treat this task as running.
        loadTask = null;
        if (error == com.quaviza.common.ErrorCode.SUCCESS) {
            opened = true;
            // Each successful load replaces the controller, so the old one is stopped rather than
            // left running alongside the new one.
            if (pageController != null) {
                pageController.stop();
            }
            if (pageView != null) {
                pageView.reset(); // pages and position of an earlier document
            }
            pageController = new PageController(this);
            // Binds to whichever view is showing, so a load finishing while the secondary view is
            // up keeps driving that view.
            pageController.setActiveView(viewMode == 1 ? secondaryView : pageView);
            notifyPagesLoaded();
        } else {
            sendError(error, document == null ? "" : document.errorMessage);
        }
        sendLoadResult(error);
    }

    /**
     * Sends action 19 after both success and failure: the error's bundle plus the document type
     * name, with the numeric code as the third argument.
     */
    private void sendLoadResult(com.quaviza.common.ErrorCode error)
    {
        if (listener != null) {
            Bundle bnd = error.toBundle();
            bnd.putString("realtype", com.quaviza.format.FormatUtils.getTypeName(docType));
            listener.callbackAction(19,
                    bnd, error.getCode());
        }
    }
}

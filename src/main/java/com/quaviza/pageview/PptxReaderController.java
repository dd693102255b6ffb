/*
 * Implements the IReader host interface for PPTX files. It owns the ReaderEngine, the PageProvider
 * document, a scrolling PageView and a full-screen PptxSlideView preview. It turns host commands
 * and view events into IReaderCallbackListener callbacks. The host is expected to call setActivity
 * and setRootView before openBook, which loads the file on a background thread and posts the
 * result back to the UI thread. doAction dispatches numeric commands, many of which write answers
 * into an out Bundle. toFinish tears down in order: it waits for the open thread, finishes the
 * document, then removes and finishes the views.
 */
package com.quaviza.pageview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import dalvik.system.DexClassLoader;

import com.quaviza.format.FormatUtils;
import com.quaviza.common.ReaderEngine;
import com.quaviza.common.DocumentException;
import com.quaviza.common.ErrorCode;
import com.quaviza.edit.EditManager;
import com.quaviza.edit.EditSnapshot;

import java.io.File;

public class PptxReaderController implements IReader {
    /**
     * Marks that no orientation was changed by the preview, so toFinish and exitPreviewMode
     * restore nothing.
     */
    public static int NO_ORIENTATION = -2;
    private static int MODE_DOCUMENT = 0;
    private static int MODE_PREVIEW = 1;
    /**
     * Filled by action 7. Without it they stay at position 0 and scale 1.
     */
    public boolean hasStartPosition;
    public int startPosition;
    public float startScale;
    /**
     * Size given to the page views. It is set from the display by setActivity, reset by action 3,
     * and reoriented on each preview switch.
     */
    public int viewWidth;
    public int viewHeight;
    public Activity activity;
    public int fileType;
    FrameLayout rootView;
    PageView documentView;
    PptxSlideView previewView;
    PageProvider document;
    String libsPath;
    String libsRoot;
    IReaderCallbackListener listener;
    /**
     * Set by toFinish and cleared by openBook. OpenResultTask reads it to report FORCE_QUIT
     * instead of laying out.
     */
    boolean closing;
    ReaderEngine engine;
    private String filePath;
    private Thread openThread;
    /**
     * Orientation that enterPreviewMode replaced, or NO_ORIENTATION when nothing needs restoring.
     */
    private int savedOrientation;
    /**
     * Starts at 0, which is MODE_DOCUMENT.
     */
    private int viewMode;
    /**
     * editEnabled is only ever switched on, by action 316. canEdit also requires encrypted to be
     * false.
     */
    boolean editEnabled;
    boolean encrypted;

    public PptxReaderController() {
        this.activity = null;
        this.rootView = null;
        this.documentView = null;
        this.previewView = null;
        this.document = null;
        this.libsPath = null;
        this.libsRoot = null;
        this.listener = null;
        this.closing = false;
        this.filePath = null;
        this.openThread = null;
        this.savedOrientation = NO_ORIENTATION;
        this.hasStartPosition = false;
        this.startPosition = 0;
        this.startScale = 1.0f;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.editEnabled = false;
        this.encrypted = false;
        this.fileType = FormatUtils.TYPE_PPTX;
        // Registering the engine with EditManager is what lets action 10008 find a manager through
        // EditManager.get.
        this.engine = new ReaderEngine();
        EditManager.register(this.engine);
    }

    @Override
    public void setActivity(Activity activity) {
        // activity must be non-null, because its display is read at once for the initial view
        // size. setRootView and openBook then use that size.
        this.activity = activity;
        this.engine.setActivity(activity);
        this.viewWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();
        this.viewHeight = this.activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * This forwarder and the scroll and scale forwarders below drop the event when no listener is
     * set.
     */
    public void notifySingleTap(int x, int y) {
        if (this.listener != null) {
            this.listener.onSingleTap(x, y);
        }

    }

    public void onScrollBegin(float v) {
        if (this.listener != null) {
            this.listener.onScrollBegin(v);
        }

    }

    public void onScroll(float v) {
        if (this.listener != null) {
            this.listener.onScroll(v);
        }

    }

    public void onScrollEnd(float v) {
        if (this.listener != null) {
            this.listener.onScrollEnd(v);
        }

    }

    public void onScaleBegin(float v) {
        if (this.listener != null) {
            this.listener.onScaleBegin(v);
        }

    }

    public void onScaleEnd(float v) {
        if (this.listener != null) {
            this.listener.onScaleEnd(v);
        }

    }

    public void sendBundleAction(Bundle bundle) {
        if (this.listener != null) {
            this.listener.callbackAction(50, bundle, null);
        }

    }

    /**
     * The document is told about the change first, then the listener receives action 104. modified
     * goes under "modified" and dirty under "save".
     */
    public void notifyModified(boolean modified, boolean dirty) {
        if (this.document != null) {
            this.document.onContentModified();
        }

        if (this.listener != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("modified", modified);
            bundle.putBoolean("save", dirty);
            this.listener.callbackAction(104, bundle, null);
        }

    }

    /**
     * Safe to call from any thread, because the report is posted to the UI thread. It is dropped
     * once toFinish has cleared the activity.
     */
    public void notifyPageChanged(int currentPage, int totalPages) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new PageProgressTask(this, currentPage, totalPages));
        }

    }

    public void setMainView(View view) {
    }

    @Override
    public void setRootView(View rootView) {
        // This must run before openBook, because it creates the PageProvider that openBook and
        // doAction use; a repeated call keeps it, as the kept PageView draws from it. The root
        // must be a FrameLayout or the cast throws.
        this.rootView = (FrameLayout) rootView;
        if (this.document == null) {
            this.document = new PageProvider(this.engine);
        }
        // Clears everything in the new root, including a preview view added earlier, before the
        // page view is added again.
        this.rootView.removeAllViews();
        if (this.documentView == null) {
            this.documentView = new PageView(this.engine, this.document, this);
            this.document.attachPageView(this.documentView);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
            this.documentView.setLayoutParams(lp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.documentView.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            this.documentView.setLayoutParams(lp);
        }

        // Uses the size from setActivity, or from action 3 if that came later.
        this.documentView.setPageSize(this.viewWidth, this.viewHeight);
        this.rootView.addView(this.documentView);
    }

    /**
     * Runs on the open thread under the controller's monitor. A DocumentException keeps its own
     * error code; any other throwable becomes OPEN_ERROR. Errors are reported only when a listener
     * is set.
     */
    final void doOpenBook() {
        try {
            this.document.openDocument(this.filePath);
            // Action 303 with the page count is sent as soon as openDocument returns, before
            // openFailed is checked below.
            this.notifyFinished();
        } catch (Throwable e) {
            if (this.listener != null) {
                ErrorCode code = ErrorCode.OPEN_ERROR;
                if (e instanceof DocumentException) {
                    code = ((DocumentException) e).errorCode;
                }

                this.notifyError(code, "doOpenBook:" + DocumentException.describe(e));
                this.notifyDocumentError(code);
            }
            return;
        }

        if (this.document.openFailed) {
            if (this.listener != null) {
                ErrorCode code = this.document.getErrorCode();
                this.notifyError(code, "doOpenBook:OpenFailed");
                this.notifyDocumentError(code);
            }
        } else if (this.activity != null) {
            // Layout and SUCCESS happen later on the UI thread. Action 12 is sent right away from
            // this background thread. When activity is null, neither is sent.
            this.activity.runOnUiThread(new OpenResultTask(this));
            if (this.listener != null) {
                this.listener.callbackAction(12, null, null);
            }
        }

    }

    @Override
    public void openBook(String filePath, String password) {
        // Needs setRootView first, because document and documentView are dereferenced here.
        this.closing = false;
        this.filePath = filePath;
        // The cache directory is set only when setLibsPath gave a non-empty path.
        if (!TextUtils.isEmpty(this.libsPath)) {
            this.document.setCacheDir(this.libsPath);
        }

        this.documentView.setPageSize(this.viewWidth, this.viewHeight);
        // Returns at once. toFinish joins this thread.
        this.openThread = new Thread(new OpenBookTask(this));
        this.openThread.start();
    }

    @Override
    public void setListener(IReaderCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLibsPath(String root, String path) {
        // For example, path "/data/x" gives "/data/x/pptx", and an empty or null path gives the
        // relative "pptx". The engine receives root, not the pptx subdirectory.
        String lp = "pptx";
        if (!TextUtils.isEmpty(path)) {
            lp = path + "/" + lp;
        }

        this.libsRoot = root;
        this.libsPath = lp;
        this.ensureDirectory(this.libsPath);
        this.engine.setLibraryPath(root);
    }

    /**
     * mkdirs also creates missing parent directories, and its result is ignored.
     */
    void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

    }

    public void addPlugin(DexClassLoader loader, String pkg) {
    }

    @Override
    public void toFinish() {
        // Editing is cancelled before teardown, while the view still exists.
        if (this.documentView != null) {
            this.documentView.cancelEditing();
        }

        // Restores the orientation the preview replaced, which also covers closing while the
        // slideshow is showing.
        if (this.savedOrientation != NO_ORIENTATION && this.activity != null) {
            this.activity.setRequestedOrientation(this.savedOrientation);
        }

        // closing is set before the join, so an OpenResultTask that runs afterwards reports
        // FORCE_QUIT instead of touching views. The join blocks until the open finishes.
        this.closing = true;
        if (this.openThread != null) {
            try {
                this.openThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.openThread = null;
        }

        if (this.document != null) {
            this.document.toFinish();
        }

        // rootView must be set, because removeView is called before the null check on
        // documentView.
        this.rootView.removeView(this.documentView);
        if (this.documentView != null) {
            this.documentView.finish();
        }
        if (this.previewView != null) {
            this.rootView.removeView(this.previewView);
            this.previewView.finish();
        }

        this.documentView = null;
        this.previewView = null;
        // With activity null, later page-progress and bundle callbacks are no longer posted.
        this.activity = null;
    }

    public void setNightMode(boolean enabled) {
    }

    @Override
    public boolean isDocumentTop() {
        // Returns false while the preview is shown or when there is no page view.
        return this.documentView != null && this.viewMode == MODE_DOCUMENT ? this.documentView.isDocumentTop() : false;
    }

    public String getVersion() {
        return null;
    }

    @Override
    public void doAction(int action, Object obj, Object out) {
        switch (action) {
            case 1:
                // Tells the host that scaling is supported.
                if (out != null && out instanceof Bundle) {
                    ((Bundle) out).putBoolean("scale", true);
                }
                break;

            case 3:
                if (obj != null && obj instanceof Bundle) {
                    Bundle bundle = (Bundle) obj;
                    // Missing keys read as 0. The pair is then ordered to match the orientation: a
                    // requested landscape or a wider bundle gives the longer side as width. For
                    // example, 1080x1920 with landscape requested becomes 1920x1080. activity and
                    // document must be non-null.
                    this.viewWidth = bundle.getInt("view_width");
                    this.viewHeight = bundle.getInt("view_height");
                    int max = Math.max(this.viewWidth, this.viewHeight);
                    int min = Math.min(this.viewWidth, this.viewHeight);
                    if (this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || this.viewWidth > this.viewHeight) {
                        this.viewWidth = max;
                        this.viewHeight = min;
                    } else {
                        this.viewWidth = min;
                        this.viewHeight = max;
                    }

                    // Before the document is open, the size is only stored. openBook and the
                    // preview switches apply it later.
                    if (this.document.isOpened()) {
                        if (this.documentView != null && this.viewMode == MODE_DOCUMENT) {
                            this.documentView.resizeKeepingPosition(this.viewWidth, this.viewHeight);
                        } else if (this.previewView != null && this.viewMode == MODE_PREVIEW) {
                            this.previewView.setPageSize(this.viewWidth, this.viewHeight);
                        }
                    }
                }
                break;

            case 7:
                if (obj != null && obj instanceof Bundle) {
                    this.hasStartPosition = true;
                    Bundle bundle = (Bundle) obj;
                    this.startPosition = bundle.getInt("Position");
                    this.startScale = bundle.getFloat("Scale");
                    // A missing key reads as 0.0, so the scale falls back to 1. A position of -1
                    // becomes 0.
                    if (this.startScale <= 0.0F) {
                        this.startScale = 1.0F;
                    }

                    if (this.startPosition == -1) {
                        this.startPosition = 0;
                    }
                }
                break;

            case 8:
                if (this.documentView != null && out instanceof Bundle) {
                    this.documentView.saveScrollState((Bundle) out);
                }
                break;

            case 15:
                if (obj != null && obj instanceof Bundle) {
                    Bundle bundle = (Bundle) obj;
                    // Each colour key is optional and is applied independently.
                    if (this.documentView != null && bundle.containsKey("page_bgColor")) {
                        this.documentView.setPaperColor(bundle.getInt("page_bgColor"));
                    }

                    if (this.documentView != null && bundle.containsKey("extral_bgColor")) {
                        this.documentView.setInkColor(bundle.getInt("extral_bgColor"));
                    }
                }
                break;

            case 22:
                // Toggles between the page view and the slideshow preview.
                if (this.viewMode != MODE_PREVIEW) {
                    this.enterPreviewMode();
                } else {
                    this.exitPreviewMode();
                }
                break;

            case 31:
                try {
                    if (obj instanceof Bitmap && this.documentView != null) {
                        // The copy is immutable, in ARGB_8888, and separate from the caller's
                        // bitmap. Failures, including running out of memory, are only printed.
                        Bitmap b = ((Bitmap) obj).copy(Bitmap.Config.ARGB_8888, false);
                        this.documentView.setHandleImage(b);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;

            case 58:
                if (obj != null && obj instanceof Bundle) {
                    Bundle bundle = (Bundle) obj;
                    int ih;
                    // The three keys are handled independently. extra_scroll_query_support answers
                    // the host's capability query through out.
                    if (this.documentView != null && bundle.containsKey("extra_title_height")) {
                        ih = bundle.getInt("extra_title_height");
                        this.documentView.setTopMargin(ih);
                    }

                    if (bundle.containsKey("extra_scroll_query_support") && out != null && out instanceof Bundle) {
                        ((Bundle) out).putBoolean("extra_supported", true);
                    }

                    if (this.documentView != null && bundle.containsKey("extra_bottom_height")) {
                        ih = bundle.getInt("extra_bottom_height");
                        this.documentView.setBottomMargin(ih);
                    }
                }
                break;

            case 307:
                if (obj != null && obj instanceof Bundle) {
                    Bundle bundle;
                    if (this.documentView != null) {
                        bundle = (Bundle) obj;
                        // A missing "progress" key reads as 0, the first page.
                        int pageIndex = bundle.getInt("progress");
                        this.documentView.scrollToPage(pageIndex);
                    }
                }
                break;

            case 316:
                if (obj != null && obj instanceof Bundle) {
                    Bundle bundle = (Bundle) obj;
                    // Edit permission can only be turned on here. "enc" is overwritten on every
                    // call, and a missing key means not encrypted.
                    if (bundle.containsKey("enableedit") && bundle.getBoolean("enableedit")) {
                        this.editEnabled = true;
                    }

                    this.encrypted = bundle.getBoolean("enc");
                }
                break;

            case 317:
                if (this.document != null && obj instanceof Bundle) {
                    // Missing keys default to false and empty strings. The keyboard is hidden
                    // before the document saves, and the controller is passed in for callbacks.
                    boolean rep = ((Bundle) obj).getBoolean("replaceorg", false);
                    String dst = ((Bundle) obj).getString("destfile", "");
                    String back = ((Bundle) obj).getString("backupfile", "");
                    if (this.documentView != null) {
                        this.documentView.hideKeyboard();
                    }

                    this.document.save(dst, back, rep, this);
                }
                break;

            case 320:
                if (this.document != null && out instanceof Bundle) {
                    ((Bundle) out).putBoolean("modified", this.document.isModified());
                }
                break;

            case 331:
                if (this.document != null && obj instanceof Bundle) {
                    // Each missing key reads as 0. The controller is passed to the document for
                    // the result.
                    int page = ((Bundle) obj).getInt("startpage", 0);
                    int width = ((Bundle) obj).getInt("width", 0);
                    int height = ((Bundle) obj).getInt("height", 0);
                    this.document.renderPageBitmap(page, width, height, this);
                }
                break;

            case 332:
                if (out != null && out instanceof Bundle) {
                    ((Bundle) out).putBoolean("can_page2bmp", true);
                }
                break;

            case 333:
                if (out != null && out instanceof Bundle) {
                    // Every page is reported with the document's single page size, truncated to
                    // int.
                    int w = (int) this.document.getPageWidth();
                    int h = (int) this.document.getPageHeight();
                    // Without an input Bundle the range is missing.
                    int startpage = obj instanceof Bundle ? ((Bundle) obj).getInt("startpage", -1) : -1;
                    int endpage = obj instanceof Bundle ? ((Bundle) obj).getInt("endpage", -1) : -1;
                    // An invalid range falls back to the whole document. For example, startpage 2
                    // and endpage 1 on a 10-page document become 0..9. With 0 pages, endpage is
                    // -1, count is 0 and the arrays are empty.
                    if (startpage < 0 || endpage < 0 || endpage < startpage) {
                        endpage = this.document.getPageCount() - 1;
                        startpage = 0;
                    }

                    int count = endpage - startpage + 1;
                    int[] widtharr = new int[count];
                    int[] heightarr = new int[count];

                    for (int i = 0; i < count; ++i) {
                        widtharr[i] = w;
                        heightarr[i] = h;
                    }

                    ((Bundle) out).putInt("startpage", startpage);
                    ((Bundle) out).putInt("endpage", endpage);
                    ((Bundle) out).putIntArray("page_width_arr", widtharr);
                    ((Bundle) out).putIntArray("page_height_arr", heightarr);
                }
                break;

            case 10000:
                if (out != null && out instanceof Bundle) {
                    ((Bundle) out).putString("version", "%QUAVIZA_VERSION_STUB%");
                }
                break;

            case 10001:
                if (out != null && out instanceof Bundle) {
                    ((Bundle) out).putString("name", "PPTXReader");
                }
                break;

            case 10006:
                // Abandons the current edit in the page view.
                if (this.documentView != null) {
                    this.documentView.cancelEditing();
                }
                break;

            case 10007:
                // obj only gates on being a Boolean. The restored state is read from out.
                if (obj instanceof Boolean && this.documentView != null) {
                    this.documentView.restoreEditing((Bundle) out);
                }
                break;

            case 10008:
                // em is also read for the revert count below. The EditManager.register call in the
                // constructor is what makes it available here.
                EditManager em = EditManager.get(this.engine);
                EditSnapshot snapshot = null;
                if (em != null) {
                    snapshot = EditManager.revert(this.engine);
                }

                // A successful undo scrolls to the page the snapshot belongs to, refreshes input,
                // marks the document modified and redraws.
                if (snapshot != null) {
                    this.documentView.startAutoScroll(snapshot.page);
                    this.documentView.scheduleInputRefresh();
                    this.notifyModified(true, true);
                    this.documentView.invalidate();
                }

                // Action 227 is sent even when nothing was reverted, with the number of remaining
                // reverts.
                if (this.listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("revert_size", em.getRevertCount());
                    this.listener.callbackAction(227, null, bundle);
                }
                break;

            case 10018:
                if (out instanceof Bundle) {
                    ((Bundle) out).putBoolean("new_edit_ui", this.canEdit());
                }
                break;

            case 20000:
                if (out != null && out instanceof Bundle) {
                    // Back closes the preview and reports that it was handled. In document mode it
                    // reports false, so the host handles it.
                    if (this.viewMode == MODE_PREVIEW) {
                        this.exitPreviewMode();
                        ((Bundle) out).putBoolean("handleBack", true);
                    } else {
                        ((Bundle) out).putBoolean("handleBack", false);
                    }
                }
                break;
        }

    }

    /**
     * For example, editEnabled true with encrypted true gives false.
     */
    public boolean canEdit() {
        return !this.encrypted && this.editEnabled;
    }

    /**
     * Sends action 19. The bundle comes from the code, with the type name of fileType added;
     * fileType starts as TYPE_PPTX. The numeric code goes in the third argument.
     */
    void notifyDocumentError(ErrorCode code) {
        if (this.listener != null) {
            Bundle extra = code.toBundle();
            extra.putString("realtype", FormatUtils.getTypeName(this.fileType));
            this.listener.callbackAction(19, extra, code.getCode());
        }

    }

    /**
     * Nothing is sent when bounds is null. Coordinates are truncated to int, and an encrypted
     * document always reports both edit and copy as false.
     */
    public void notifySelection(RectF bounds, String text, boolean canMark, boolean canCopy) {
        if (this.listener != null && bounds != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("left", (int) bounds.left);
            bundle.putInt("top", (int) bounds.top);
            bundle.putInt("right", (int) bounds.right);
            bundle.putInt("bottom", (int) bounds.bottom);
            if (!this.encrypted) {
                bundle.putBoolean("supportedit", canMark);
                bundle.putBoolean("onlyCopy", canCopy);
            } else {
                bundle.putBoolean("supportedit", false);
                bundle.putBoolean("onlyCopy", false);
            }

            bundle.putString("selectContent", text);
            this.listener.callbackAction(20, bundle, null);
        }

    }

    public void notifySelectionCleared() {
        if (this.listener != null) {
            this.listener.callbackAction(21, null, null);
        }

    }

    /**
     * Sends action 210 with the numeric code and message. The bundle is built even when there is
     * no listener.
     */
    public void notifyError(ErrorCode code, String msg) {
        Bundle b = new Bundle();
        b.putInt("errcode", code.getCode());
        b.putString("errmsg", msg);
        if (this.listener != null) {
            this.listener.callbackAction(210, b, null);
        }

    }

    /**
     * Unlike notifyError, the message travels in the third argument, under action 226.
     */
    public void notifyErrorMessage(String msg) {
        if (this.listener != null) {
            Bundle b = new Bundle();
            b.putString("errmsg", msg);
            this.listener.callbackAction(226, null, b);
        }

    }

    /**
     * Posts to the UI thread. Nothing is sent after toFinish has cleared the activity.
     */
    public void notifyCallbackWithBundle(Bundle bundle) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new BundleCallbackTask(this, bundle));
        }

    }

    public void notifyFinished() {
        // Sends action 303 with an empty first bundle. The page total and the finish flag go in
        // the second bundle.
        if (this.document != null && this.listener != null) {
            int totalpage = this.document.getPageCount();
            Bundle param = new Bundle();
            param.putInt("totalpage", totalpage);
            param.putBoolean("finish", true);
            this.listener.callbackAction(303, new Bundle(), param);
        }

    }

    /**
     * Unlike the other notifiers, this one requires a listener to be set.
     */
    public void notifyStatus() {
        Bundle bundle = new Bundle();
        this.listener.callbackAction(225, bundle, bundle);
    }

    public void notifyThumbnail(Bitmap bitmap) {
        if (this.listener != null) {
            Bundle param = new Bundle();
            // The bitmap travels in the third argument, with an empty parameter bundle.
            this.listener.callbackAction(302, param, bitmap);
        }

    }

    private void enterPreviewMode() {
        // Does nothing until the document is open. The document's page view is kept, hidden and
        // reused on exit.
        if (this.document.isOpened()) {
            this.viewMode = MODE_PREVIEW;
            this.previewView = new PptxSlideView(this.activity, this.document, this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
            this.previewView.setLayoutParams(lp);
            // Captured so exitPreviewMode and toFinish can restore it. It is reset to
            // NO_ORIENTATION when the slide already fits the requested orientation.
            this.savedOrientation = this.activity.getRequestedOrientation();
            if (this.document != null && this.document.isOpened()) {
                // Match the orientation to the slide shape; nothing to restore if it already fits
                if (this.document.getPageWidth() > this.document.getPageHeight() && this.savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (this.document.getPageWidth() <= this.document.getPageHeight() && this.savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    this.savedOrientation = NO_ORIENTATION;
                }
            }

            // The requested orientation decides first. The display shape is used only when no
            // fixed orientation was requested. For example, a 1080x1920 portrait screen showing a
            // wide slide gets landscape requested, so the preview is sized 1920x1080 before the
            // display rotates.
            int ww = this.activity.getWindowManager().getDefaultDisplay().getWidth();
            int hh = this.activity.getWindowManager().getDefaultDisplay().getHeight();
            int max = Math.max(this.viewWidth, this.viewHeight);
            int min = Math.min(this.viewWidth, this.viewHeight);
            if (this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || (this.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && ww > hh)) {
                this.viewWidth = max;
                this.viewHeight = min;
            } else {
                this.viewWidth = min;
                this.viewHeight = max;
            }

            this.previewView.setPageSize(this.viewWidth, this.viewHeight);
            // Index 0 places the preview beneath the document view. The document view is then set
            // to GONE so the preview shows.
            this.rootView.addView(this.previewView, 0);
            this.document.attachSlideView(this.previewView);
            // Editing is cancelled before the page view is hidden. The slideshow opens at the page
            // view's current page.
            this.documentView.cancelEditing();
            this.documentView.setVisibility(View.GONE);
            this.previewView.showPage(this.documentView.currentPageIndex());
            this.previewView.startShow();
        }

    }

    private void exitPreviewMode() {
        // The page is read from the preview before it is finished, so the page view can resume at
        // the slide last shown.
        this.viewMode = MODE_DOCUMENT;
        if (this.savedOrientation != NO_ORIENTATION) {
            this.activity.setRequestedOrientation(this.savedOrientation);
        }

        int pageIndex = this.previewView.getCurrentPage();
        this.document.detachSlideView(this.previewView);
        // Rendering resumes for the page view once the preview is detached from the document.
        this.document.resumeRendering();
        this.rootView.removeView(this.previewView);
        this.previewView.finish();
        this.previewView = null;
        int ww = this.activity.getWindowManager().getDefaultDisplay().getWidth();
        int hh = this.activity.getWindowManager().getDefaultDisplay().getHeight();
        int max = Math.max(this.viewWidth, this.viewHeight);
        int min = Math.min(this.viewWidth, this.viewHeight);
        // Unlike the preview path, only the display shape decides the orientation of the page size
        // here.
        if (ww > hh) {
            this.viewWidth = max;
            this.viewHeight = min;
        } else {
            this.viewHeight = max;
            this.viewWidth = min;
        }

        this.documentView.setPageSize(this.viewWidth, this.viewHeight);
        this.documentView.setVisibility(View.VISIBLE);
        this.documentView.scrollToPage(pageIndex);
    }
}

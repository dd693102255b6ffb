/*
 * Displays a document's pages stacked vertically and lets the user scroll, fling, pick a text
 * block, drag a range selection with handles, and type into a page through the soft keyboard. The
 * provider supplies the page count, the source page size, the bitmaps and the PageData for each
 * page. All layout comes from one stride: the unzoomed page height, taken from the view width and
 * the source aspect ratio, plus a 10 px gap, times zoom. Touch input flows from onTouchEvent
 * through scrollClamped and applyOverscroll to the listener, while flings run on the Scroller that
 * computeScroll advances, clamps and, once idle, turns into render requests. The mode field and
 * currentPage are shared by every selection and editing path, and they decide which PageData
 * receives page-local coordinates.
 */
package com.quaviza.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;
import com.quaviza.editor.input.InputHelper;
import com.quaviza.editor.input.InputTarget;
import com.quaviza.editor.input.PageInputConnection;
import com.quaviza.common.ReaderEngine;
import com.quaviza.pptx.page.PageData;
import com.quaviza.text.PageTextSelection;

/**
 * Three coordinate spaces meet here. Touch events arrive in view coordinates. Adding
 * getScrollX/getScrollY gives content coordinates, and further subtracting currentPage times the
 * zoomed stride gives page-local ones. PageData keeps paths in its own units, which transformPath
 * maps back to content coordinates using the page's scale factors. The top margin is reached by
 * negative scroll down to -topMargin, while the bottom margin is added to the content height.
 */
public class PageView extends View implements InputTarget, SelectableSurface {
    // 基础尺寸属性
    private int viewHeight = 0;    // 页面视图高度
    /**
     * Both sizes are set only by setPageSize, not by onSizeChanged. In every layout formula,
     * viewWidth acts as the unzoomed page width and viewHeight as the visible height.
     */
    private int viewWidth = 0;     // 页面视图宽度

    // 核心组件
    private ReaderEngine engine;
    /**
     * Supplies the page count, source page size, rendered bitmaps and the PageSlot holding each
     * page's PageData. It is also told when the viewport changes and which pages to render.
     */
    PageProvider pageProvider;
    /**
     * Receives page, scroll, tap, selection and modification notifications. finish sets it to
     * null, after which isEditEnabled and canEdit return false and dismissPopup does nothing.
     */
    PptxReaderController listener;

    // 基础参数
    private int pageCount = 0;           // 总页数
    /**
     * setPageSize recomputes this to a value between 1.5 and 3, and applyLayout clamps a restored
     * zoom into minZoom..maxZoom.
     */
    float maxZoom = 3.0f;               // 最大缩放倍数
    float minZoom = 1.0f;               // 最小缩放倍数

    // 触摸相关属性
    private int activePointerId = -1;   // 当前活跃的触摸点id
    /**
     * While true, computeScroll stops requesting renders when scrolling ends and onPageChanged
     * ignores page updates.
     */
    boolean layoutPaused = false;   // 布局暂停标志
    /**
     * Multiplies the whole stride, so the 10 px gap between pages grows with zoom too.
     */
    float zoom = 1.0f;          // 当前缩放比例

    // 触摸状态标志
    private boolean pointerDown = false;     // 是否有第二个触摸点按下
    /**
     * Set on ACTION_DOWN only when no fling is running, and cleared once the finger moves 10 px on
     * either axis. A single tap is reported only while it is still true.
     */
    private boolean tapCandidate = false;    // 是否可能是点击操作
    /**
     * Becomes true once movement passes touchSlop. After that, moves scroll the view and ACTION_UP
     * considers a fling.
     */
    private boolean dragging = false;        // 是否正在拖动

    // 画笔相关
    private Paint backgroundPaint = null;    // 背景画笔
    /**
     * Created once and always white; drawn under each page so a page without a bitmap still shows
     * a blank sheet.
     */
    private Paint gapPaint = null;          // 页面底色画笔
    private Paint overlayPaint = null;      // 覆盖层画笔
    /**
     * While null, no background rectangle is drawn and page bitmaps are drawn with a null paint.
     */
    private Integer backgroundColor = null;  // 背景颜色
    private Integer overlayColor = null;    // 覆盖层颜色

    // 手势检测
    private GestureDetector gestureDetector = null;                // 手势检测器
    private GestureDetector.SimpleOnGestureListener gestureListener = null;  // 手势监听器

    // 异步处理
    final Handler mHandler = new Handler();

    // 绘制优化
    private RectF pageRect = new RectF();    // 页面矩形缓存
    private RectF bgRect = new RectF();      // 背景矩形缓存

    // 边界和padding
    private int topMargin = 0;    // 顶部边距
    /**
     * Kept between -topMargin and 0, and sent to the listener in the bundle that applyOverscroll
     * builds.
     */
    float overscrollY = 0;       // 过度滚动位置

    /**
     * Sum of vertical deltas since beginDrag. Because this is an int, the compound += in
     * applyOverscroll drops the fractional part of each float delta.
     */
    int accumulatedDy = 0;      // 累积的y轴移动距离
    /**
     * Snapshot of overscrollY taken by beginDrag; applyOverscroll and endDrag both measure from
     * it.
     */
    float overscrollBase = 0.0f;    // 过度滚动基准位置
    /**
     * Scroller Y from the previous computeScroll frame, used to turn the scroller's absolute
     * position into a per-frame delta.
     */
    float lastScrollOffset = 0.0f;  // 上次滚动偏移
    int bottomMargin = 0; // 底部边距

    // 缩放相关
    private ScaleGestureDetector scaleDetector;    // 缩放手势检测器
    private ScaleGestureDetector.OnScaleGestureListener scaleListener; // 缩放监听器

    // 选区相关
    private SelectionHandle startHandle = null;  // 开始选择把手
    private SelectionHandle endHandle = null;    // 结束选择把手
    /**
     * Anchor for range selection and caret placement, stored in view coordinates. Every user adds
     * the scroll back before converting it to page-local values.
     */
    PointF handleDragPoint = new PointF();  // 当前拖动的点

    // 页面状态
    int currentPage = -1;     // 当前页码（-1 表示无）

    // 选择路径和绘制
    Path selectionPath = new Path();
    /**
     * Outline of the block found by selectPoint or tryEnterEditing, in PageData units. While it is
     * non-empty, onDraw strokes it and isPointInSelection can succeed. The range fill in
     * selectionPath uses the same units.
     */
    Path selectionPathRaw = new Path();
    Matrix pageMatrix = new Matrix();
    /**
     * Content-coordinate bounds of the transformed block outline. They also limit where the start
     * handle can be dragged.
     */
    RectF selectionBounds = new RectF();
    /**
     * Single output buffer of transformPath. Each call overwrites the previous result, so callers
     * must use it before transforming another path.
     */
    Path selectionPathView = new Path();
    /**
     * Threshold used by scrollClamped: the selection is dropped once its centre is farther than
     * this from the scroll position. updateSelectionBounds sets it.
     */
    float selectionCenterY = 0.0f;       // 选区中心Y坐标
    /**
     * Shared by the outline stroke and the range fill in onDraw; each sets its own style and
     * colour before drawing.
     */
    Paint highlightPaint = new Paint();  // 高亮画笔

    // 滚动状态
    boolean scrollActive = false;  // 滚动是否活跃
    /**
     * One of Viewing, Selecting or editing. exitSelection and cancelEditing always leave it at
     * Viewing, and startEditing sets editing only after that reset.
     */
    ViewMode mode = ViewMode.Viewing; // 视图模式（默认查看模式）

    // 拖拽把手
    SelectionHandle draggingHandle = null;  // 当前正在拖拽的把手

    // 编辑相关
    private int highlightColor = 0xff33b5e5; // 高亮颜色
    /**
     * Caret path in PageData units, rebuilt with getCaretPath after each caret change.
     */
    Path editPath = new Path();    // 编辑路径
    /**
     * Reused by reportSelectionRect to hand the range bounds to the listener in view coordinates.
     */
    RectF editBounds = new RectF();    // 编辑区域
    /**
     * All four tasks run on mHandler. Each scheduling method removes a pending copy first, so
     * repeated requests collapse into one run.
     */
    Runnable invalidateTask = new InvalidateTask(this);  // 无效化任务
    Runnable refreshTask = new RefreshTask(this);       // 刷新任务
    AutoScrollTask autoScrollTask = new AutoScrollTask(this); // 自动滚动任务
    Runnable caretBlinkTask = new CaretBlinkTask(this); // 光标闪烁任务

    /**
     * Page whose PageData edits onDraw paints; only beginEditingInput with isNewPage false sets
     * it.
     */
    int editingPage = -1;      // 正在编辑的页码
    /**
     * Created on the first toggleKeyboard call. startEditing uses its presence to tell whether
     * keyboard setup has already happened.
     */
    View.OnKeyListener keyListener = null;  // 按键监听器
    /**
     * Created lazily the first time toggleKeyboard enables input on a page with editable text.
     */
    InputHelper inputHelper = null;    // 输入辅助工具

    // 文本输入
    String pendingText = "";    // 待处理的文本
    /**
     * Start of the caret fade cycle used by tickCaret. setInputText resets it so the caret is
     * fully opaque right after typing.
     */
    long lastTypeTime = 0L;    // 上次输入时间

    /**
     * The engine supplies the Activity used as the view's context and, later, the dp conversion
     * for the outline stroke. Both detectors get listener objects bound to this view, so pinch and
     * gesture callbacks can change its state.
     */
    public PageView(ReaderEngine context, PageProvider provider, PptxReaderController observer) {
        super(context.getActivity());
        engine = context;
        pageProvider = provider;
        listener = observer;

        startHandle = new SelectionHandle();
        endHandle = new SelectionHandle();

        scaleListener = new ScaleListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // Must run here because onTouchEvent, computeScroll and scrollByAnimated dereference
        // scroller without a null check.
        initScroller();
    }

    /**
     * The bounds are in content coordinates, so callers add the scroll first. With no block
     * outline the result is false, even if older bounds remain.
     */
    boolean isPointInSelection(float x, float y) {
        if (!selectionPathRaw.isEmpty()) {
            return selectionBounds.contains(x, y);
        }
        return false;
    }

    /**
     * Takes view coordinates. Returns true only when the tap lands inside the block while editing,
     * which re-places the caret at handleDragPoint. A tap inside the block outside editing
     * hit-tests again and returns false. A tap outside the block while editing first switches the
     * current page to edit mode 1 and refreshes it.
     */
    boolean onTapAt(float x, float y) {
        boolean handled = false;
        boolean notifyTap = true;
        if (isEditEnabled()) {
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            float rawX = scrollX + x;
            float rawY = scrollY + y;

            if (isPointInSelection(rawX, rawY)) {
                if (isEditing()) {
                    beginEditingInput(true);
                } else {
                    notifyTap = false;
                    selectPoint(rawX, rawY);
                }
                postInvalidate();
                handled = notifyTap;
            } else if (!selectionPathRaw.isEmpty() && isEditing()) {
                PageData pageData = getCurrentPageData();
                pageData.setEditMode(1);
                applyPageSelection(currentPage, Integer.valueOf(1));
                selectPoint(rawX, rawY);
            } else {
                selectPoint(rawX, rawY);
            }
        }
        return handled;
    }

    /**
     * pageAt picks the page from content Y, and Y is made page-local by subtracting that page's
     * offset before findBlockAt. Example: with stride 617.5 at zoom 1, Y 1300 gives page 2 and
     * local Y 1300 - 1235 = 65. Nothing is reset or redrawn when the page has no PageData.
     */
    void selectPoint(float rawX, float rawY) {

        currentPage = pageAt(rawY);
        exitSelection();
        PageData pageData = getCurrentPageData();
        if (pageData != null) {
            selectionPathRaw.reset();
            rawY -= getCurrentPageOffset();
            pageData.findBlockAt(selectionPathRaw, getPageWidth(), getPageHeight(), rawX, rawY);

            if (!selectionPathRaw.isEmpty()) {
                updateSelectionBounds();
            }
            invalidate();
        }
    }

    /**
     * Scales PageData units to the zoomed page with the page's own factors, then shifts the result
     * down by the page offset. Example: currentPage 2, stride 617.5 and zoom 1.5 give a shift of
     * 1852.5. Without current PageData the argument is ignored and the buffer returns whatever it
     * last held.
     */
    Path transformPath(Path path) {
        Path res = selectionPathView;
        if (getCurrentPageData() != null) {
            res.reset();
            pageMatrix.reset();
            pageMatrix.postScale(getCurrentPageData().getScaleX(getPageWidth()), getCurrentPageData().getScaleY(getPageHeight()));
            pageMatrix.postTranslate(0.0f, getCurrentPageOffset());
            res.addPath(path, pageMatrix);
        }
        return res;
    }

    /**
     * Example: bounds centre 1800, scrollY 1500 and viewHeight 800 give selectionCenterY 1100.
     * With no outline it is just viewHeight.
     */
    void updateSelectionBounds() {
        selectionCenterY = getViewHeight();
        if (!selectionPathRaw.isEmpty()) {
            Path path = transformPath(selectionPathRaw);
            path.computeBounds(selectionBounds, true);
            selectionCenterY = (selectionBounds.centerY() - getScrollY()) + getViewHeight();
        }
    }

    /**
     * Takes view coordinates. Both ends go to content coordinates, then become page-local before
     * selectRange. On an editable block, range selection is replaced by entering editing when the
     * listener allows it. With isTyping false, as moveHandle passes, the mode is left unchanged.
     */
    void dragSelection(float rawX, float rawY, boolean isTyping) {
        if (!isEditEnabled())
            return;

        rawX += getScrollX();
        rawY += getScrollY(); // 将视图坐标转换为文档坐标
        if (getCurrentPageData() == null)
            return; // 页面数据不存在

        PageData pageData = getCurrentPageData();
        if (pageData.isEditableBlock()) {
            if (canEdit())
                startEditing();
            postInvalidate();
            return;
        }

        int w = getPageWidth();
        int h = getPageHeight();
        float[] point = new float[2];
        point[0] = handleDragPoint.x;
        point[1] = handleDragPoint.y;

        // handleDragPoint was stored with the scroll removed, so the scroll is added back before
        // the page offset is subtracted, matching the other end.
        point[0] += getScrollX(); // 恢复到页面坐标系
        point[1] += getScrollY();
        point[1] -= getCurrentPageOffset();
        rawY -= getCurrentPageOffset();

        pageData.selectRange(selectionPath, w, h, point[0], point[1], rawX, rawY);

        if (!selectionPath.isEmpty()) {

            if (isTyping)
                enterSelecting();

            invalidate();
        }
    }

    /**
     * Read only when getBackgroundPaint first builds its paint, so a colour set after that paint
     * exists is not applied.
     */
    public void setPaperColor(int color) {
        backgroundColor = color;
    }

    /**
     * Read only when getOverlayPaint first builds its paint, so later changes are not applied to
     * an existing paint.
     */
    public void setInkColor(int color) {
        overlayColor = color;
    }

    /**
     * The top margin is not included because it is reached by negative scroll; the bottom margin
     * is appended. Example: 10 pages, stride 617.5, zoom 1 and bottomMargin 0 give 6175.
     */
    private float getContentHeight() {
        return pageCount * getPageStride() * zoom + bottomMargin;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * pageCount stays 0 until this runs, so page math before it treats the document as empty.
     * Afterwards either the one-shot start position is restored or the scroll resets to the top of
     * the margin.
     */
    public void applyLayout(PptxReaderController controller) {

        pageCount = pageProvider.getPageCount();
        int currentPage = currentPageIndex();
        if (currentPage == -1)
            currentPage = pageCount - 1;
        listener.notifyPageChanged(currentPage, pageCount);

        float newPosition = 0.0f;
        if (controller.hasStartPosition == true && controller.startPosition > 0) {
            zoom = controller.startScale;
            zoom = Math.max(minZoom, Math.min(zoom, maxZoom));

            // In landscape the saved value is in portrait units (viewHeight times the source
            // aspect ratio, plus the gap). It is turned into a page fraction and then into
            // landscape pixels, reversing saveScrollState. Example: source 1000x750 and view
            // 1200x800 give portraitScale 600, so 1220 becomes 1220/610 = 2.0 pages and scroll 2 x
            // 910 = 1820.
            if (getViewWidth() > getViewHeight()) {
                float pageWidth = pageProvider.getSourceWidth();
                float pageHeight = pageProvider.getSourceHeight();
                float portraitScale = getViewHeight() * pageHeight / pageWidth;
                float pageGap = getPageGap();
                newPosition = controller.startPosition / (portraitScale + pageGap);
                float scale = getViewWidth() * pageHeight / pageWidth;

                int ppbHeight = (int) (newPosition * (scale + pageGap));
                scrollTo(0, ppbHeight);
            } else {
                // The portrait target is clamped between -topMargin and the last full screen.
                // newPosition is that offset measured in unzoomed strides.
                int scrollY = getScrollY();
                int startPos = controller.startPosition;
                int newScrollY = (startPos - topMargin);
                if (scrollY + newScrollY + getViewHeight() > getContentHeight())
                    newScrollY = (int) (getContentHeight() - getViewHeight() - scrollY);
                if (scrollY + newScrollY < -topMargin)
                    newScrollY = (-topMargin - scrollY);
                newPosition = newScrollY / getPageStride();
                scrollTo(0, newScrollY);

            }
            // An offset inside the top margin can give a negative fraction; truncation to -1 or
            // below is mapped to the last page.
            int restoredPage = (int) newPosition;
            if (restoredPage <= -1)
                restoredPage = pageCount - 1;
            listener.notifyPageChanged(restoredPage, pageCount);
            // Cleared so the start position is applied only once.
            controller.hasStartPosition = false;
        } else {
            scrollTo(0, -topMargin);
        }
        // Overscroll starts at its lower bound, whichever branch ran.
        overscrollY = -topMargin;
        postInvalidate();
    }

    /**
     * touchSlop is a fixed 100 px rather than the platform slop. The fling limits come from
     * ViewConfiguration, scaled to the display.
     */
    private void initScroller() {
        // 初始化滚动器和滑动参数
        scroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = 100;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * Built once, and only when a background colour is set. onDraw also passes it to drawBitmap,
     * so page bitmaps get its filtering and dithering.
     */
    private Paint getBackgroundPaint() {
        if (backgroundPaint == null && backgroundColor != null) {
            backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setFilterBitmap(true);
            backgroundPaint.setDither(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
        }
        return backgroundPaint;
    }

    /**
     * Built once, and only when an overlay colour is set; onDraw fills the top-margin strip with
     * it.
     */
    private Paint getOverlayPaint() {
        if (overlayPaint == null && overlayColor != null) {
            overlayPaint = new Paint();
            overlayPaint.setColor(overlayColor);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setStyle(Paint.Style.FILL);
        }
        return overlayPaint;
    }

    private Paint getGapPaint() {
        if (gapPaint == null) {
            gapPaint = new Paint();
            gapPaint.setColor(Color.WHITE);
            gapPaint.setAntiAlias(true);
            gapPaint.setStyle(Paint.Style.FILL);
        }
        return gapPaint;
    }

    /**
     * Shared by flings and animated scrolls. computeScroll advances it and clamps each position it
     * produces.
     */
    Scroller scroller; // 滚动控制器
    private int touchSlop; // 最小滑动触发距离
    private int minFlingVelocity; // 最小投掷速度
    private int maxFlingVelocity; // 最大投掷速度
    private Paint flashPaint; // 闪烁画笔
    /**
     * Time of the last scrollByAnimated call, used for its 250 ms rule.
     */
    private long lastScrollTime; // 上次滚动时间

    /**
     * The two ints are offsets added to the current scroll, not positions. With useLastScrollTime
     * false and at most 250 ms since the previous call, any running animation is cut and the
     * offset is applied at once; otherwise it animates through the scroller. scrollClamped passes
     * true, so its corrections always animate.
     */
    public final void scrollByAnimated(int startX, int startY, boolean useLastScrollTime) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        long timeDelta = currentTime - lastScrollTime;

        if (!useLastScrollTime && timeDelta <= 250) {
            if (!scroller.isFinished())
                scroller.abortAnimation();
            scrollBy(startX, startY);
        } else {
            scroller.startScroll(getScrollX(), getScrollY(), startX, startY);
            invalidate();
        }

        lastScrollTime = AnimationUtils.currentAnimationTimeMillis();

        invalidate();
    }

    /**
     * maxZoom takes the smaller of the rounded 4096/width and 4096/height, capped at 3 and floored
     * at 1.5. Example: 1080x1920 gives round(3.79) = 4 and round(2.13) = 2, so maxZoom is 2. The
     * provider is told about the new viewport before the redraw.
     */
    public void setPageSize(int pageWidth, int pageHeight) {
        maxZoom = Math.max(Math.min(3.0f, Math.min((float) Math.round(4096.0f / pageWidth),
                (float) Math.round(4096.0f / pageHeight))), 1.5f);
        viewWidth = pageWidth;
        viewHeight = pageHeight;
        pageProvider.onViewportChanged();
        invalidate();
    }

    /**
     * The page is found with the old size and scrolled to with the new one, so the order of these
     * calls matters. The selection is dropped first.
     */
    public void resizeKeepingPosition(int width, int height) {
        exitSelection();
        int page = nearestPage(getScrollY());
        setPageSize(width, height);
        int top = pageScrollOffset(page);
        scrollTo(getScrollX(), top);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Source aspect ratio applied to the view width, then multiplied by zoom and rounded. Example:
     * width 1080 and a 960x540 source give 607.5, which rounds to 608 at zoom 1.
     */
    int getPageHeight() {
        float pageWidth = pageProvider.getSourceWidth();
        float pageHeight = pageProvider.getSourceHeight();
        float scaledPageHeight = getViewWidth() * pageHeight / pageWidth;
        return Math.round(scaledPageHeight * zoom);
    }

    /**
     * At zoom 1 a page spans the whole view width, with no horizontal margin.
     */
    int getPageWidth() {
        return Math.round(getViewWidth() * zoom);
    }

    /**
     * The framework has already translated the canvas by the scroll, so everything here is in
     * content coordinates. Only pages from pageAt(scrollY) to pageAt(scrollY + viewHeight) are
     * drawn, each as a white base with its bitmap stretched to the zoomed page rectangle. Edits,
     * the block outline, the range fill, the caret and the handles follow in that order, so later
     * ones sit on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!pageProvider.isOpened())
            return; // 如果没有打开文档，直接返回
        float scrollY = getScrollY();
        float pageWidth = pageProvider.getSourceWidth();
        float pageHeight = pageProvider.getSourceHeight();
        float scrollOffsetPerPage = getPageStride(); // 获取每页的滚动位移
        int startPage = pageAt(scrollY); // 根据滚动位置计算起始和结束页
        int endPage = pageAt(scrollY + getViewHeight());
        canvas.save(); // 保存当前画布状态
        Paint backgroundPaint = getBackgroundPaint();
        if (backgroundPaint != null) {
            bgRect.top = 0;
            bgRect.left = 0;
            // Uses getWidth, the real view width, rather than viewWidth.
            bgRect.right = getWidth() * zoom;
            bgRect.bottom = getContentHeight();
            canvas.drawRect(bgRect, backgroundPaint);
        }
        Paint overlayPaint = getOverlayPaint();
        if (topMargin != 0 && overlayPaint != null) {
            bgRect.left = 0;
            // This strip lies above content Y 0, so it shows only while the scroll is negative
            // inside the top margin.
            bgRect.top = -topMargin;
            bgRect.right = getWidth() * zoom;
            bgRect.bottom = 0;
            canvas.drawRect(bgRect, overlayPaint);
        }
        float pageHeightPx = getViewWidth() * pageHeight / pageWidth;
        float scaledPageWidth = getViewWidth() * zoom; // 缩放后页面宽度
        float scaledPageHeight = pageHeightPx * zoom; // 缩放后页面高度
        for (int pageNum = startPage; pageNum <= endPage; pageNum++) {
            float top = zoom * scrollOffsetPerPage * pageNum; // 页面顶部位置
            int xOffset = 0; // 页面左边偏移
            pageRect.set(xOffset, top, xOffset + scaledPageWidth, top + scaledPageHeight); // 设置页面区域
            canvas.drawRect(pageRect, getGapPaint());
            Bitmap pageBmp = pageProvider.getPageBitmap(pageNum); // 获取当前页面的位图
            if (pageBmp != null) {
                float bitmapWidth = pageBmp.getWidth();
                float bitmapHeight = pageBmp.getHeight(); // 获取位图尺寸
                canvas.save(); // 保存画布状态
                canvas.translate(0, top); // 平移画布
                // The factors map bitmap pixels onto the zoomed page size, so a bitmap rendered at
                // another zoom still fills the page.
                canvas.scale(scaledPageWidth / bitmapWidth, scaledPageHeight / bitmapHeight); // 缩放画布
                canvas.drawBitmap(pageBmp, 0, 0, getBackgroundPaint()); // 绘制页面位图
                canvas.restore(); // 恢复画布状态
            }
        }
        // Edits for editingPage are drawn with the same scaling transformPath uses, even when that
        // page is not currentPage.
        if (getEditingPageData() != null) {
            canvas.save();
            canvas.translate(0.0f, editingPage * getPageStride() * zoom);
            canvas.scale(getEditingPageData().getScaleX(getPageWidth()), getEditingPageData().getScaleY(getPageHeight()));
            getEditingPageData().drawEdits(canvas);
            canvas.restore();
        }

        if (selectionPathRaw != null && !selectionPathRaw.isEmpty()) {
            // 选择边框和高亮设置
            Paint paint = highlightPaint;
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is 1.5 dp wide when the engine can convert units, otherwise a fixed 4
            // px.
            paint.setColor(0xfffa6e52);
            if (engine != null) {
                paint.setStrokeWidth(engine.dpToPx(1.5f));
            } else {
                paint.setStrokeWidth(4.0f);
            }

            // 绘制选择区域的边框
            canvas.save();
            canvas.drawPath(transformPath(selectionPathRaw), paint);
            canvas.restore();
        }

        // 如果有实填充路径，绘制填充色
        if (selectionPath != null && !selectionPath.isEmpty()) {
            Paint paint = highlightPaint;
            paint.setStyle(Paint.Style.FILL);
            // Translucent fill (alpha 0x66) so the page text stays visible under the range.
            paint.setColor(0x6633b5e5);
            canvas.drawPath(transformPath(selectionPath), paint);
        }

        // 绘制编辑光标
        drawEditCursor(canvas);

        // 绘制起始和结束点的控制柄
        drawHandles(canvas);

        // 恢复画布状态
        canvas.restore();

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Unzoomed page height plus the gap; callers multiply by zoom. Example: width 1080 and a
     * 960x540 source give 607.5 + 10 = 617.5.
     */
    private float getPageStride() {
        float pageWidth = pageProvider.getSourceWidth(); // 获取原始页面宽度
        float pageHeight = pageProvider.getSourceHeight(); // 获取原始页面高度
        return (getViewWidth() * pageHeight / pageWidth + getPageGap());
    }

    private float getPageGap() {
        return 10.0f; // 每个页面之间的间隙
    }

    /**
     * Floors content Y by the zoomed stride and clamps it to a valid index, so Y inside the top
     * margin gives 0. Example: Y 1300 with stride 617.5 at zoom 1 gives page 2. With pageCount 0
     * the result is -1.
     */
    private int pageAt(float contentY) {
        int pageIndex = (int) Math.floor(contentY / (getPageStride() * zoom)); // 根据滚动位置计算页面索引
        return Math.min(pageCount - 1, Math.max(0, pageIndex)); // 限制索引范围
    }

    /**
     * Rounds instead of flooring. Whenever content is taller than the view, the step is shortened
     * by viewHeight/pageCount, the same step pageScrollOffset uses, so the two invert each other.
     * Example: 10 pages, viewHeight 800 and stride 617.5 give step 537.5, so Y 1100 rounds 2.05 to
     * page 2.
     */
    private int nearestPage(float contentY) {
        float every = 0.0f;
        if (getContentHeight() > getViewHeight()) {
            every = (float) getViewHeight() / pageCount;
        }
        int pageIndex = Math.round(contentY / (getPageStride() * zoom - every)); // 四舍五入到最近的页面
        return Math.min(pageCount - 1, Math.max(0, pageIndex));// 限制索引范围
    }

    /**
     * Returns -1 only when pageCount is 0.
     */
    public int currentPageIndex() {
        return nearestPage(getScrollY()); // 获取当前页面索引
    }

    /**
     * While the scroller runs, each frame is clamped to -topMargin..content height minus view
     * height. When content is shorter than the view and the position is positive, the lower bound
     * becomes 0. Once the scroller stops, the visible pages are sent to the provider at the zoomed
     * size. Every call, running or not, ends with endDrag and a page-change notification.
     */
    @Override
    public void computeScroll() {

        if (!pageProvider.isOpened()) {
            return; // 如果没有打开文档，直接返回
        }

        if (scroller.computeScrollOffset()) {// 滚动未结束
            int topMarg = topMargin;
            int nowY;
            float nowOffset;
            if (scroller.getCurrY() < -topMarg || scroller.getCurrY() + getViewHeight() > getContentHeight()) {
                // Example: content 600, view 800 and scroller Y 50 give an upper limit of -200 and
                // a lower limit of 0, so Y settles at 0.
                if (getViewHeight() > getContentHeight() && scroller.getCurrY() > 0)
                    topMarg = 0;
                scroller.abortAnimation();
                nowY = Math.min(scroller.getCurrY(), (int) (getContentHeight() - getViewHeight()));
                nowY = Math.max(nowY, -topMarg);
                nowOffset = nowY;
                scrollTo(scroller.getCurrX(), nowY);
            } else {
                nowY = scroller.getCurrY();
                // The per-frame delta, rather than the absolute position, feeds the overscroll
                // accumulator.
                nowOffset = nowY - lastScrollOffset;
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            }
            if (isEditEnabled() && isSelecting()) { // 报告选择矩形
                reportSelectionRect();
            }
            invalidate(); // 刷新视图
            applyOverscroll(scroller.getCurrX(), nowOffset); // 更新过度滚动位置
            lastScrollOffset = nowY;
            listener.onScroll(getScrollRatio()); // 通知滚动事件
        } else { // 滚动结束
            if (!layoutPaused) // 如果布局未暂停
            {
                int scrollY = getScrollY();
                int endY = Math.min(getViewHeight() + scrollY, (int) getContentHeight());
                int startPage = pageAt(scrollY);
                int endPage = pageAt(endY);
                float pageWidth = pageProvider.getSourceWidth();
                float pageHeight = pageProvider.getSourceHeight();
                // Same size formula as applyPageSelection, so bitmaps rendered here and there
                // match.
                float scale = getViewWidth() * pageHeight / pageWidth;
                float width = getViewWidth() * zoom;
                float height = scale * zoom;
                int newWidth = Math.round(width);
                int newHeight = Math.round(height);
                pageProvider.setVisiblePages(startPage, endPage);
                pageProvider.renderPages(startPage, endPage, newWidth, newHeight);
                listener.onScrollEnd(getScrollRatio());
            }
        }
        endDrag();
        int currentPage = currentPageIndex();
        if (currentPage == -1)
            currentPage = pageCount - 1;

        listener.notifyPageChanged(currentPage, pageCount);
    }

    private VelocityTracker velocityTracker;
    private float dragLastX; // 上一次拖动的 X 坐标
    private float dragLastY; // 上次拖动的 Y 坐标

    /**
     * Obtained lazily per gesture and recycled on ACTION_UP, so it is null between gestures.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Starts a fresh overscroll measurement from the current overscrollY. Outside Viewing mode, a
     * selection on a page without editable text is dropped as the drag begins.
     */
    void beginDrag() {
        accumulatedDy = 0;
        overscrollBase = overscrollY;
        scrollActive = true;
        if (!isViewing() && getCurrentPageData() != null)
            if (!getCurrentPageData().hasEditableText())
                exitSelection();
    }

    /**
     * Does nothing until beginDrag sets scrollActive, or for a zero delta. Example: topMargin 200
     * and base -200 give -150 after +50, and 0 after +300 once clamped. Each accepted call sends
     * x, the clamped overscroll and the scroll ratio to the listener.
     */
    void applyOverscroll(float x, float dy) {
        if (!scrollActive || dy == 0.0f)
            return;
        accumulatedDy += dy;
        overscrollY = Math.min(Math.max(overscrollBase + accumulatedDy, -topMargin), 0);

        Bundle intent = new Bundle();
        intent.putFloat("touch_x", x);
        intent.putFloat("touch_y", overscrollY);
        intent.putFloat("touch_ratio", getScrollRatio());
        listener.sendBundleAction(intent);

    }

    /**
     * Pins overscrollY into -topMargin..0; with topMargin 0 both checks end at 0.
     */
    void clampOverscroll() {
        if (overscrollY >= 0.0f)
            overscrollY = 0.0f;
        if (overscrollY <= -topMargin)
            overscrollY = -topMargin;
    }

    /**
     * Settles only once the finger is up and the scroller has finished. A drag beyond half the top
     * margin (integer halving) moves the target by the clamped drag, with a downward result made
     * positive; a smaller drag is subtracted instead. Example: topMargin 200 and base -200 give 50
     * for a drag of 150 and -260 for 60. Inside the margin the target scrolls content; otherwise
     * it goes to applyOverscroll.
     */
    void endDrag() {
        if (!scrollActive)
            return;
        boolean done = scroller.isFinished();
        float overscrollTarget = 0;
        float overscrollMax = topMargin / 2;
        if (!dragging && done) {
            int currentDragY = getScrollY();
            if (Math.abs(accumulatedDy) > overscrollMax) {
                if (accumulatedDy > 0) {
                    overscrollTarget = overscrollBase + Math.min(accumulatedDy, topMargin);
                    overscrollTarget = Math.abs(overscrollTarget);
                } else if (accumulatedDy < 0) {
                    overscrollTarget = overscrollBase + Math.max(accumulatedDy, -topMargin);
                }
            } else {
                overscrollTarget = overscrollBase - Math.max(Math.min(accumulatedDy, topMargin), -topMargin);
            }
            if (currentDragY < 0 && currentDragY > -topMargin)
                scrollClamped(0.0f, overscrollTarget, false);
            else
                applyOverscroll(0.0f, overscrollTarget);
            // Cleared only after the calls above, because applyOverscroll ignores input once
            // scrollActive is false.
            scrollActive = false;
            clampOverscroll();
        }
    }

    /**
     * Returns -1 when content is not at least 1 px taller than the view. Otherwise it is scroll
     * over scrollable range, clamped to 0..1. Example: scrollY 1000, content 5100 and view 800
     * give 1000/4300, about 0.23; negative scroll reads as 0.
     */
    private float getScrollRatio() {
        float yRatio = 1.0f;
        float scrollY = getScrollY();
        float contentH = getContentHeight() - getViewHeight();
        if (contentH < 1.0f)
            yRatio = -1.0f;
        else {
            float dragY = scrollY / contentH;
            if (dragY < 0.0f)
                dragY = 0.0f;
            yRatio = dragY;
            if (yRatio > 1.0f)
                yRatio = 1.0f;
        }
        return yRatio;
    }

    /**
     * Each event reaches the scale and gesture detectors before the scrolling logic here. Once a
     * document is open this returns true, so the view receives the rest of every gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pageProvider.isOpened())
            return false;

        scaleDetector.onTouchEvent(event); // 缩放事件处理
        gestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);

        int action = event.getAction();
        ensureVelocityTracker(); // 初始化速度跟踪器
        velocityTracker.addMovement(event);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 手指按下
                // A down during a fling stops it and is not a tap candidate, so catching a fling
                // is never reported as a tap.
                tapCandidate = scroller.isFinished();
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                pointerDown = false;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation(); // 中断滚动
                    scroller.forceFinished(true); // 强制结束滚动
                }
                // A down on a selection handle makes later moves drag that handle instead of
                // scrolling.
                pickHandle(touchDownX, touchDownY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 多点触摸按下
                // Once a second finger lands, moves are ignored and no tap is reported until the
                // next ACTION_DOWN, leaving pinches to the scale detector.
                pointerDown = true;
                break;
            case MotionEvent.ACTION_MOVE: // 手指移动
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1 || pointerDown)
                    break;

                // The tap test uses the first pointer's coordinates, not the active pointer's.
                if (Math.abs(event.getX() - touchDownX) >= 10.0f || Math.abs(event.getY() - touchDownY) >= 10.0f)
                    tapCandidate = false;

                float curY = event.getY(pointerIndex);
                float curX = event.getX(pointerIndex);
                // Handle dragging takes priority and consumes the move.
                if (moveHandle(curX, curY)) {
                    break;
                }

                float dragY = touchDownY - curY; // 计算拖动偏移量
                float dragX = touchDownX - curX;
                // A drag begins only past touchSlop from the down point. The parent then stops
                // intercepting, and the last position is reset so the first scroll delta is 0
                // instead of the whole slop distance.
                if (!dragging && (Math.abs(dragY) > touchSlop || Math.abs(dragX) > touchSlop)) { // 检测是否开始拖动
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true); // 禁止父视图拦截触摸事件
                    }
                    dragging = true;
                    beginDrag();
                    dragLastY = curY;
                    dragLastX = curX;
                }

                dragY = dragLastY - curY;
                dragX = dragLastX - curX;
                dragLastY = curY;
                dragLastX = curX;

                if (dragging) { // 处理拖动
                    float newDragX = dragX;
                    float newDragY = dragY;
                    // Mostly vertical movement discards the horizontal part, keeping scrolling on
                    // one axis.
                    if (Math.abs(dragY) > Math.abs(dragX)) {
                        newDragX = 0;
                    }
                    listener.onScrollBegin(getScrollRatio()); // 通知滚动开始
                    scrollClamped(newDragX, newDragY, false); // 处理拖动位移
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    VelocityTracker tracker = velocityTracker;
                    // Velocity is measured per 800 ms and capped at the platform maximum.
                    tracker.computeCurrentVelocity(800, maxFlingVelocity); // 计算当前速度

                    int initY;
                    // Pointer-specific velocity is used on platform versions after ECLAIR_MR1, the
                    // overall velocity before.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                        initY = (int) tracker.getYVelocity(activePointerId);
                    else
                        initY = (int) tracker.getYVelocity();

                    int initX;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                        initX = (int) tracker.getXVelocity(activePointerId);
                    else
                        initX = (int) tracker.getXVelocity();

                    // A fling starts when either axis passes the minimum. A qualifying vertical
                    // speed zeroes the horizontal one, and both are negated because content
                    // scrolls opposite to the finger.
                    if (Math.abs(initY) > minFlingVelocity || Math.abs(initX) > minFlingVelocity) { // 启动投掷滚动
                        if (Math.abs(initY) > minFlingVelocity)
                            initX = 0;
                        initY = -initY;
                        initX = -initX;
                        flingScroll(initX, initY);
                    } else { // 滚动结束
                        listener.onScrollEnd(getScrollRatio());
                    }
                    activePointerId = -1;
                    dragging = false;
                } else if (!pointerDown && tapCandidate && !isEditing()) {
                    listener.notifySingleTap((int) touchDownX, (int) touchDownY);
                }
                if (isEditEnabled())
                    reportSelectionRect();

                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Runs after dragging was cleared, so a slow drag settles overscroll at once,
                // while after a fling the unfinished scroller defers settling to computeScroll.
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL: // 触摸取消
                // Cancel only clears the drag flag.
                dragging = false;
                break;
        }
        return true;
    }

    /**
     * Horizontal range is the extra width that zoom adds. Vertical range is unbounded here, and
     * computeScroll clamps it. Always returns false.
     */
    public boolean flingScroll(int velocityX, int velocityY) {
        int maxX = Math.max((int) (getViewWidth() * zoom) - viewWidth, 0);
        scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, maxX, Integer.MIN_VALUE, Integer.MAX_VALUE);

        invalidate();
        return false;
    }

    /**
     * In non-fling mode the offset is clamped so the result stays within 0..maxX and
     * -topMargin..maxY, then fed to overscroll and scrolled; the int casts in scrollBy truncate
     * fractions. In fling mode the offsets are ignored, and only a position already out of range
     * is animated back.
     */
    public void scrollClamped(float nowX, float nowY, boolean isFling) {
        int newOverScrollX = 0;
        int newOverScrollY = 0;
        pageProvider.onViewportChanged();
        int leftX = getScrollX();
        int topY = getScrollY();
        if (!isViewing()) {
            // Example: a centre of 1800 with threshold 1100 keeps the selection until the scroll
            // is more than 1100 away, such as at 600, where the gap is 1200.
            if (Math.abs(selectionBounds.centerY() - topY) > selectionCenterY)
                exitSelection();
        }
        int maxX = Math.max((int) (viewWidth * zoom) - viewWidth, 0);
        int minY = -topMargin;
        int maxY = Math.max((int) (getContentHeight() - getViewHeight()), 0);
        if (isFling) {
            if (leftX < 0) {
                newOverScrollX = 0 - leftX;
            } else if (leftX > maxX) {
                newOverScrollX = maxX - leftX;
            }
            if (topY < minY) {
                newOverScrollY = minY - topY;
            } else if (topY > maxY) {
                newOverScrollY = maxY - topY;
            }
            if (newOverScrollX != 0 || newOverScrollY != 0)
                scrollByAnimated(newOverScrollX, newOverScrollY, true);
        } else {
            if (leftX + nowX < 0)
                nowX = 0 - leftX;
            if (leftX + nowX > maxX) {
                nowX = (maxX - leftX);
            }
            if (topY + nowY > maxY) {
                nowY = (maxY - topY);
            }
            if (topY + nowY < minY) {
                nowY = (minY - topY);
            }

            float newX = leftX + nowX;

            // Overscroll receives the clamped offset before scrolling, so it tracks only the
            // movement that actually happens.
            applyOverscroll(newX, nowY);
            scrollBy((int) nowX, (int) nowY);
        }
        invalidate();
    }

    /**
     * Ignored until a document is open and while layout is paused. State Integer 1 also posts a
     * full refresh; otherwise only a page inside the visible range triggers a redraw.
     */
    @Override
    public void onPageChanged(int pageNumber, Object state) {

        if (!pageProvider.isOpened())
            return;
        if (layoutPaused) {
            return;
        }
        if (state instanceof Integer && ((Integer) state).intValue() == 1) {
            postRefresh();
        }
        int scrollY = getScrollY();
        int start = pageAt(scrollY);
        int end = pageAt(scrollY + getViewHeight());
        if (pageNumber >= start && pageNumber <= end) {
            postInvalidate();
        }
    }

    /**
     * Page 0, or content that fits, maps to -topMargin, and the last page maps to the maximum
     * offset. Other pages step by the zoomed stride minus viewHeight/pageCount, clamped to 0..max;
     * pageCount such steps equal content height minus viewHeight minus bottomMargin. Example: 10
     * pages, viewHeight 800 and stride 617.5 give step 537.5, so page 4 scrolls to 2150.
     */
    private int pageScrollOffset(int pageIndex) {
        int maxOffset = Math.max(0, (int) (getContentHeight() - getViewHeight()));
        if (maxOffset == 0 || pageIndex == 0) {
            return -topMargin;
        }
        if (pageIndex == pageCount - 1) {
            return maxOffset;
        }
        float every = 0.0f;
        if (getContentHeight() > getViewHeight()) {
            every = (float) getViewHeight() / pageCount;
        }
        int targetOffset = ((int) (pageIndex * (getPageStride() * zoom - every)));
        return Math.max(0, Math.min(targetOffset, maxOffset));
    }

    /**
     * Negative indexes become 0 and those past the end the last page; when all content fits,
     * every page scrolls to -topMargin.
     */
    public void scrollToPage(int pageIndex) {
        if (!pageProvider.isOpened())
            return;
        exitSelection();
        int targetPage = pageIndex;
        if (targetPage < 0) {
            targetPage = 0;
        }
        if (pageIndex >= pageCount) {
            targetPage = pageCount - 1;
        }
        if (targetPage > 0) {
            if (getViewHeight() >= getContentHeight()) {
                scrollTo(getScrollX(), -topMargin);
            } else {
                int targetOffset = pageScrollOffset(targetPage);
                scrollTo(getScrollX(), targetOffset);
            }
        } else {
            scrollTo(getScrollX(), -topMargin);
        }
        listener.notifyPageChanged(targetPage == -1 ? pageCount - 1 : targetPage, pageCount);
        invalidate();
    }

    /**
     * True only with the top margin fully shown; scroll 0 at the first page's edge returns false
     * when topMargin is positive.
     */
    public boolean isDocumentTop() {
        return getScrollY() == -topMargin;
    }

    /**
     * In landscape the position is rescaled from landscape page heights to portrait ones, and
     * applyLayout reverses this. Example: source 1000x750, view 1200x800 and scrollY 1820 give
     * 1820/910 = 2 pages, times 610 = 1220. Zoom is saved separately; with no document only a 0
     * position is written.
     */
    public void saveScrollState(Bundle state) {
        if (!pageProvider.isOpened()) {
            state.putInt("Position", 0);
            return;
        }
        float position = getScrollY();
        if (getViewWidth() > getViewHeight()) {
            float pageWidth = pageProvider.getSourceWidth();
            float pageHeight = pageProvider.getSourceHeight();
            float scale = getViewWidth() * pageHeight / pageWidth;
            float pageGap = getPageGap();
            position = position / (scale + pageGap)
                    * (pageHeight * getViewHeight() / pageWidth + pageGap);
        }
        state.putInt("Position", (int) position);
        state.putFloat("Scale", zoom);
    }

    /**
     * True only when content is taller than the visible height.
     */
    public boolean canScroll() {
        return !(getContentHeight() <= getViewHeight());
    }

    /**
     * Stops the scroller and releases the tracker. With listener null afterwards, the edit checks
     * return false and dismissPopup does nothing.
     */
    public void finish() {
        exitSelection(); // 清理选择状态：
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (scroller != null) {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
        scaleDetector = null;
        scaleListener = null;
        listener = null;
    }

    Float pressX;
    Float pressY;
    /**
     * Down position in view coordinates, truncated to whole pixels on ACTION_DOWN.
     */
    float touchDownX;
    float touchDownY;

    boolean isEditEnabled() {
        return listener != null ? listener.editEnabled : false;
    }

    boolean canEdit() {
        return listener != null ? listener.canEdit() : false;
    }

    boolean hasEditableText() {
        return getCurrentPageData() != null ? getCurrentPageData().hasEditableText() : false;
    }

    /**
     * Both handles draw the same bitmap.
     */
    public void setHandleImage(Bitmap patch) {
        if (startHandle != null)
            startHandle.setImage(patch);

        if (endHandle != null)
            endHandle.setImage(patch);
    }

    /**
     * Only dragSelection with isTyping true switches to Selecting.
     */
    void enterSelecting() {
        mode = ViewMode.Selecting;
    }

    /**
     * The popup is always dismissed and the mode always ends as Viewing. The range path and the
     * page's selection are cleared only outside Viewing and with current page data. The block
     * outline in selectionPathRaw is left as it is.
     */
    void exitSelection() {
        dismissPopup();
        if (mode != ViewMode.Viewing && getCurrentPageData() != null) {
            selectionPath.reset();
            PageData pageData = getCurrentPageData();
            pageData.clearSelection();
            if (isEditing()) {
                hideKeyboard();
            }
            postInvalidate();
        }
        mode = ViewMode.Viewing;
    }

    /**
     * Works like exitSelection, except that leaving editing sets the current page to edit mode 1
     * and re-selects it, so visible pages refresh and the caret path is rebuilt. isEditing is
     * checked before the mode is reset.
     */
    public void cancelEditing() {
        dismissPopup();
        if (mode != ViewMode.Viewing && getCurrentPageData() != null) {
            selectionPath.reset();
            PageData pageData = getCurrentPageData();
            pageData.clearSelection();
            if (isEditing()) {
                hideKeyboard();
                pageData = getCurrentPageData();
                pageData.setEditMode(1);
                selectPage(currentPage);
            }
        }
        mode = ViewMode.Viewing;
    }

    boolean isSelecting() {
        return mode == ViewMode.Selecting;
    }

    boolean isEditing() {
        return mode == ViewMode.editing;
    }

    boolean isViewing() {
        return mode == ViewMode.Viewing;
    }

    /**
     * Only in Selecting mode. The down point is converted to content coordinates, and a direct hit
     * on a handle wins. Otherwise a handle on the same row (isNearY) is chosen, the start handle
     * before the end handle. If neither matches, draggingHandle stays null and moves scroll.
     */
    void pickHandle(float rawX, float rawY) {
        if (isSelecting()) {
            dismissPopup();
            draggingHandle = null;
            rawX += getScrollX();
            rawY += getScrollY();
            if (startHandle.contains(rawX, rawY)) {
                draggingHandle = startHandle;
            } else if (endHandle.contains(rawX, rawY))
                draggingHandle = endHandle;
            else if (startHandle.isNearY(rawY) || endHandle.isNearY(rawY)) {
                if (startHandle.isNearY(rawY))
                    draggingHandle = startHandle;
                else if (endHandle.isNearY(rawY))
                    draggingHandle = endHandle;
            }
        }
    }

    /**
     * The dragged handle becomes one end of a new range, the resting handle the other, and
     * dragSelection rebuilds the range. The start handle stays inside the block bounds with small
     * margins and never passes the end handle; the end handle never goes before the start. Both
     * points return to view coordinates because dragSelection adds the scroll again. Returns true
     * so the move is not also used for scrolling.
     */
    boolean moveHandle(float rawX, float rawY) {
        if (draggingHandle != null && isSelecting()) {
            rawX = getScrollX() + rawX;
            // The handle's own Y offset is added to the finger's Y before any clamping.
            rawY = getScrollY() + rawY + draggingHandle.getYOffset();

            if (draggingHandle == startHandle) {
                if (rawX < selectionBounds.left)
                    rawX = (selectionBounds.left + 5.0f);

                if (rawY > selectionBounds.bottom - 5.0f)
                    rawY = (selectionBounds.bottom - 5.0f);

                // A point more than 10 px above the top is moved to 10 px below it, not onto the
                // edge.
                if (rawY < selectionBounds.top - 10.0f)
                    rawY = (selectionBounds.top + 10.0f);
                handleDragPoint.x = rawX;
                handleDragPoint.y = rawY;
                // 起始把手不能越过结束把手
                rawX = endHandle.getX();
                rawY = endHandle.getY();
                if (handleDragPoint.y > rawY)
                    handleDragPoint.y = rawY;
                if (handleDragPoint.x > rawX)
                    handleDragPoint.x = rawX;
            } else if (draggingHandle == endHandle) {
                handleDragPoint.x = startHandle.getX();
                handleDragPoint.y = startHandle.getY();
                if (handleDragPoint.y > rawY)
                    rawY = handleDragPoint.y;
                if (handleDragPoint.x > rawX)
                    rawX = handleDragPoint.x;
            }
            handleDragPoint.x -= getScrollX();
            handleDragPoint.y -= getScrollY();
            dragSelection(rawX - getScrollX(), rawY - getScrollY(), false);
            return true;
        }
        return false;
    }

    /**
     * Drawn only in Selecting mode, with PageData and a loaded page. PageData gives each end in
     * page-local zoomed pixels, shifted down by the page offset. A (0,0) result counts as no
     * position, so that handle keeps and draws its previous spot. Line bottoms scale PageData line
     * positions by the page's Y factor.
     */
    void drawHandles(Canvas canvas) {
        if (isSelecting() && getCurrentPageData() != null && pageProvider.getLoadedPage(currentPage) != null) {
            float off = getCurrentPageOffset();
            PointF point = new PointF();
            point.set(0.0f, 0.0f);
            PageData pageData = getCurrentPageData();
            pageData.getSelectionStart(point, getPageWidth(), getPageHeight());
            if (!point.equals(0.0f, 0.0f)) {
                point.offset(0.0f, off);
                startHandle.setPosition(point.x + 1.5f, point.y + 5.0f);

                float height = getCurrentPageData().getScaleY(getPageHeight());
                float curHandleY = off + getCurrentPageData().getStartLineBottom() * height;
                startHandle.setLineBottom(curHandleY + 1.5f);
            }
            startHandle.draw(canvas);
            point.set(0.0f, 0.0f);
            pageData.getSelectionEnd(point, getPageWidth(), getPageHeight());
            if (!point.equals(0.0f, 0.0f)) {
                point.offset(0.0f, off);
                endHandle.setPosition(point.x + 1.5f, point.y + 5.0f);

                float height = getCurrentPageData().getScaleY(getPageHeight());
                float curHandleY = off + getCurrentPageData().getEndLineBottom() * height;
                endHandle.setLineBottom(curHandleY + 1.5f);
            }
            endHandle.draw(canvas);
        }
    }

    /**
     * Draws only while editing with a current page, using the fading colour tickCaret sets. Each
     * draw schedules the next blink 500 ms later, which keeps the fade animating.
     */
    void drawEditCursor(Canvas canvas) {
        if (currentPage == -1 || !isEditing() || getCurrentPageData() == null)
            return;
        if (flashPaint == null) {
            flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            flashPaint.setStrokeWidth(6.0f);
        }
        if (!editPath.isEmpty() && tickCaret()) {
            Paint paint = flashPaint;
            paint.setColor(highlightColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.save();
            canvas.drawPath(transformPath(editPath), paint);
            canvas.restore();
        }
        scheduleCursorBlink();
    }

    /**
     * The range fill's bounds are reported with the scroll subtracted vertically only, along with
     * the selected text and whether the page has editable text.
     */
    void reportSelectionRect() {
        if (getCurrentPageData() != null && !selectionPath.isEmpty()) {
            PageData pageData = getCurrentPageData();
            String str = pageData.getSelectedText();
            Path path = transformPath(selectionPath);
            path.computeBounds(editBounds, true);
            editBounds.top -= getScrollY();
            editBounds.bottom -= getScrollY();
            listener.notifySelection(editBounds, str, hasEditableText(), false);
        }
    }

    void dismissPopup() {
        if (listener != null) {
            listener.notifySelectionCleared();
        }
    }

    /**
     * Passes no extra state to the provider refresh.
     */
    boolean selectPage(int pageNum) {
        return applyPageSelection(pageNum, null);
    }

    /**
     * Only pages between the top and bottom of the view are marked and re-rendered at the zoomed
     * size, and state is passed through. The caret path is rebuilt whatever the result. Returns
     * true only when the provider reports the update.
     */
    boolean applyPageSelection(int pageNum, Object state) {
        boolean result = false;
        int scrollY = getScrollY();
        int viewBottom = Math.min(getViewHeight() + scrollY, (int) getContentHeight());
        int startPage = pageAt(scrollY);
        int endPage = pageAt(viewBottom);
        float pageWidth = pageProvider.getSourceWidth();
        float pageHeight = pageProvider.getSourceHeight();
        // Same size formula computeScroll uses when scrolling stops, so refreshed bitmaps match
        // the normal renders.
        float pageHeightPx = getViewWidth() * pageHeight / pageWidth;
        float width = getViewWidth() * zoom;
        float height = zoom * pageHeightPx;
        int newWidth = Math.round(width);
        int newHeight = Math.round(height);
        boolean updated = pageProvider.markPageDirty(startPage, endPage, pageNum, true);
        if (updated) {
            pageProvider.refreshPages(startPage, endPage, newWidth, newHeight, state);
            result = true;
        }
        editPath.reset();
        //由于外部变量currentPage的影响，虽然selectPage方法传递到这里已经更新了PageData,但是下面的代码还是修改currentPage所对应的PageData的数据
        getCurrentPageData().getCaretPath(editPath, getPageWidth(), getPageHeight());
        return result;
    }

    /**
     * A second call within 16 ms replaces the pending one, so a burst causes a single run.
     */
    void scheduleInputRefresh() {
        mHandler.removeCallbacks(invalidateTask);
        mHandler.postDelayed(invalidateTask, 16L);
    }

    /**
     * Shares caretBlinkTask with scheduleCursorBlink, so this 16 ms request replaces a pending 500
     * ms blink.
     */
    void scheduleRefresh() {
        mHandler.removeCallbacks(caretBlinkTask);
        mHandler.postDelayed(caretBlinkTask, 16L);
    }

    /**
     * Posted with no delay, but a queued copy is still removed first.
     */
    void postRefresh() {
        mHandler.removeCallbacks(refreshTask);
        mHandler.post(refreshTask);
    }

    /**
     * The page is stored on the task before posting, and a pending run is dropped, so only the
     * latest page is used.
     */
    void startAutoScroll(int page) {
        mHandler.removeCallbacks(autoScrollTask);
        autoScrollTask.setPage(page);
        mHandler.postDelayed(autoScrollTask, 16L);
    }

    /**
     * Does nothing without current page data.
     */
    void refreshEditPath() {
        PageData pageData = getCurrentPageData();
        if (pageData != null) {
            editPath.reset();
            pageData.getCaretPath(editPath, getPageWidth(), getPageHeight());
            postInvalidate();
        }
    }

    void scheduleCursorBlink() {
        mHandler.removeCallbacks(caretBlinkTask);
        mHandler.postDelayed(caretBlinkTask, 500L);
    }

    PageData getPageData(int pageNum) {
        PageSlot pageSlot = pageProvider.getPageSlot(pageNum);
        return pageSlot == null ? null : pageSlot.pageData;
    }

    PageData getCurrentPageData() {
        PageSlot pageSlot = pageProvider.getPageSlot(currentPage);
        return pageSlot == null ? null : pageSlot.pageData;
    }

    PageData getEditingPageData() {
        PageSlot pageSlot = pageProvider.getPageSlot(editingPage);
        return pageSlot == null ? null : pageSlot.pageData;
    }

    /**
     * Content Y of the current page's top edge; with currentPage -1 it is one zoomed stride above
     * zero.
     */
    float getCurrentPageOffset() {
        return currentPage * getPageStride() * zoom;
    }

    /**
     * exitSelection runs first and leaves Viewing mode, then the mode becomes editing. Without a
     * key listener, setup goes through toggleKeyboard(true), which creates the listener and calls
     * back here. The second pass then reaches beginEditingInput(false).
     */
    void startEditing() {
        exitSelection();
        mode = ViewMode.editing;
        if (keyListener == null) {
            toggleKeyboard(true);
        } else {
            beginEditingInput(false);
        }
    }

    /**
     * Places the caret at handleDragPoint converted from view to page-local coordinates, then
     * shows the keyboard. Only with isNewPage false is editingPage recorded, edit mode 0 set and
     * an input refresh scheduled.
     */
    void beginEditingInput(boolean isNewPage) {
        if (getCurrentPageData() == null)
            return;
        int w = getPageWidth();
        int h = getPageHeight();
        float x = handleDragPoint.x + getScrollX();
        float y = handleDragPoint.y + getScrollY();
        y -= getCurrentPageOffset();
        getCurrentPageData().placeCaret(x, y, w, h);
        editPath.reset();
        getCurrentPageData().getCaretPath(editPath, getPageWidth(), getPageHeight());
        showKeyboard();
        if (!isNewPage) {
            editingPage = currentPage;
            getCurrentPageData().setEditMode(0);
            scheduleInputRefresh();
        }
    }

    /**
     * Only pulls back a scroll past the bottom; positions inside the top margin are left alone.
     */
    final void clampScrollY() {
        int scrollY = getScrollY();
        int maxScrollY = Math.max((int) (getContentHeight() - getViewHeight()), 0);
        if (scrollY > maxScrollY) {
            scrollBy(0, maxScrollY - scrollY);
        }
    }

    /**
     * Outside Selecting, this searches the screen for an editable block and, on failure, writes
     * false under enter_result into a non-null bundle. In Selecting it only enables the keyboard.
     */
    public void restoreEditing(Bundle extra) {
        if (!isSelecting()) {
            boolean consumed = tryEnterEditing();
            if (!consumed && (extra instanceof Bundle)) {
                extra.putBoolean("enter_result", consumed);
            }
        } else {
            toggleKeyboard(true);
        }
    }

    /**
     * Finds the first page overlapping the screen with an editable block, makes it current,
     * scrolls its block into view and starts editing; otherwise it reports an error. top includes
     * topMargin, and the stride is truncated for the page division. Example: stride 617.5, scrollY
     * 1100, topMargin 200 and viewHeight 800 give top 1300, bottom 2100, start 2 and end 2090/617
     * = 3, so only page 2 is searched.
     */
    private boolean tryEnterEditing() {
        float stride = getPageStride() * zoom;
        int top = getScrollY() + topMargin;
        int bottom = top + viewHeight;
        int start = (top / (int) stride);
        int end = ((bottom - 10) / (int) stride);
        if (end >= pageCount)
            end = pageCount;
        // An edit already in progress is switched to edit mode 1 and refreshed before another
        // block is chosen.
        if (isEditing()) {
            getCurrentPageData().setEditMode(1);
            selectPage(currentPage);
        }
        boolean pageFound = false;
        for (int i = start; i < end; i++) {
            PageData pageData = getPageData(i);
            if (pageData != null) {
                selectionPathRaw.reset();
                float pageTop = stride * i;
                PageTextSelection selection = pageData.findEditableBlock(top, bottom, zoom, pageTop);
                if (selection != null) {
                    currentPage = i;
                    selection.getOutline(selectionPathRaw);
                    // Parks the caret at -100,-100, outside the page.
                    selection.setCaretPosition(-100.0f, -100.0f);

                    float scrollDelta;
                    float textTop = pageTop + selection.bounds.y * zoom;
                    float textBottom = pageTop + (selection.bounds.y + selection.bounds.height) * zoom;
                    // A block starting above the screen scrolls up by the difference, one ending
                    // below scrolls down, and a block taller than the screen triggers both.
                    if (textTop < top) {
                        scrollDelta = textTop - top;
                        scrollClamped(0.0f, scrollDelta, false);
                    }
                    if (textBottom > bottom) {
                        scrollDelta = textBottom - bottom;
                        scrollClamped(0.0f, scrollDelta, false);
                    }
                    if (!selectionPathRaw.isEmpty()) {
                        updateSelectionBounds();
                    }
                    pageFound = true;
                    break;
                }
            }
        }
        if (pageFound) {
            editPath.reset();
            getCurrentPageData().getCaretPath(editPath, getPageWidth(), getPageHeight());
            startEditing();
        } else {
            listener.notifyErrorMessage("当前屏幕内没有可编辑的内容");
        }
        return pageFound;
    }

    /**
     * Creates the key listener once. Disabling hides the keyboard, detaches the helper and removes
     * the key listener. Enabling returns early on a page without editable text, leaving the key
     * listener unset. Otherwise it starts the helper, shows the keyboard and calls startEditing,
     * which now takes the beginEditingInput path.
     */
    public void toggleKeyboard(boolean isEditing) {
        if (keyListener == null) {
            keyListener = new PageKeyListener(this);
        }
        if (!isEditing) {
            hideKeyboard();
            if (inputHelper != null) {
                inputHelper.detach(this);
            }
        } else {
            if (!hasEditableText()) {
                return;
            }
            if (inputHelper == null) {
                inputHelper = new InputHelper(this);
                inputHelper.setCallback(new InputCallback(this));
            }
            inputHelper.start();
            showKeyboard();
            startEditing();
        }
        setOnKeyListener(isEditing ? keyListener : null);
    }

    /**
     * Editing and selection are cancelled while the view is still attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelEditing();
        super.onDetachedFromWindow();
    }

    /**
     * Returns early unless the input method is active for this view; exceptions from hiding are
     * swallowed.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || !imm.isActive(this)) {
            return;
        }
        try {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * The view is made focusable and given focus first, because the input method attaches to the
     * focused view. Always returns true.
     */
    public boolean showKeyboard() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!hasFocus()) {
            requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.showSoftInput(this, 0, null);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Example: with alpha 255 in highlightColor, a delta of 400 ms gives alpha factor 0.5, value
     * 127 and colour 0x7F33B5E5. Past 800 ms the cycle restarts and false is returned, so the
     * caret is skipped for that draw.
     */
    private boolean tickCaret() {
        long now = SystemClock.uptimeMillis();
        long delta = now - lastTypeTime;
        boolean keepBlink;
        if (delta > 800) {
            lastTypeTime = SystemClock.uptimeMillis();
            keepBlink = false;
        } else {
            keepBlink = true;
            float alpha = 1.0f - delta / 800.0f;
            int alphaValue = (int) (alpha * Color.alpha(highlightColor));
            int color = ((alphaValue << 24) + (highlightColor & 0xFFFFFF));
            flashPaint.setColor(color);
        }
        return keepBlink;
    }

    /**
     * Plain text without suggestions, no fullscreen extract UI, and a Done action; each request
     * gets a new connection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo ei) {
        ei.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        ei.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
        return new PageInputConnection(this, false);
    }

    /**
     * Clears by sending empty text with the true flag to the current page, marks the document
     * modified and schedules a quick redraw.
     */
    @Override
    public void onInputCleared() {
        if (getCurrentPageData() != null) {
            getCurrentPageData().inputText("", true);
            if (listener != null) {
                listener.notifyModified(true, true);
            }
            scheduleRefresh();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Null or empty text goes to onInputCleared. Otherwise the text is stored, the caret fade
     * restarts and the text is sent to the current page.
     */
    @Override
    public void setInputText(String str) {
        if (TextUtils.isEmpty(str)) {
            onInputCleared();
            return;
        }
        pendingText = str;
        if (!TextUtils.isEmpty(pendingText)) {
            if (getCurrentPageData() != null) {
                lastTypeTime = SystemClock.uptimeMillis();
                getCurrentPageData().inputText(pendingText, false);
                if (listener != null) {
                    listener.notifyModified(true, true);
                }
                scheduleRefresh();
            }
        }
    }
}

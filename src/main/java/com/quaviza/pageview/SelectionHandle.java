/*
 * Derives every use of the grip from one box that is centred on x, starts at lineBottom and is
 * sized by the image, or 48 by 48 when there is none. Hit tests, the y offset and drawing all call
 * getArea, so they follow the latest position and image. getArea refills a single shared RectF, so
 * a box it returns changes on the next call.
 */
package com.quaviza.pageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One end of a text selection, in content coordinates: (x, y) is the selection end it marks and
 * the grip hangs below lineBottom, drawn with the host's image (action 31) or as a dot.
 */
class SelectionHandle {
    private static final float SIZE = 48.0f;
    private Bitmap image = null;
    private float x = 0.0f;
    private float y = 0.0f;
    private float lineBottom = 0.0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();

    void setImage(Bitmap image) {
        this.image = image;
    }

    void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void setLineBottom(float lineBottom) {
        this.lineBottom = lineBottom;
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    private float getWidth() {
        return image != null ? image.getWidth() : SIZE;
    }

    private float getHeight() {
        return image != null ? image.getHeight() : SIZE;
    }

    private RectF getArea() {
        // x 200, lineBottom 300 and no image give a box from 176 to 224 across and from 300 to 348
        // down.
        area.set(x - getWidth() / 2, lineBottom, x + getWidth() / 2, lineBottom + getHeight());
        return area;
    }

    boolean contains(float px, float py) {
        return getArea().contains(px, py);
    }

    /**
     * A touch level with the grip picks it even when it misses it sideways.
     */
    boolean isNearY(float py) {
        // In that example the centre is 324, so touches from 276 to 372 count as near.
        return Math.abs(py - getArea().centerY()) < getHeight();
    }

    /**
     * Added to a finger on the grip's centre, this gives the point on the text it marks.
     */
    float getYOffset() {
        // An anchor y of 280 in that example gives -44, which lifts the finger's point from the
        // grip to the text.
        return y - getArea().centerY();
    }

    void draw(Canvas canvas) {
        RectF r = getArea();
        if (image != null) {
            canvas.drawBitmap(image, r.left, r.top, paint);
        } else {
            paint.setColor(0xff33b5e5);
            canvas.drawCircle(r.centerX(), r.centerY(), SIZE / 2, paint);
        }
    }
}

package com.nordano.smileypops.lib.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import com.nordano.utils.StatUtils;

/**
 * Loads each bitmap once by its resource id and draws it. The art is made for 240 dpi (1.5 pixels
 * per dip), so every bitmap is scaled by screenDensityX / 240 when it is loaded. Positions given
 * to the drawBitmap methods are in dip, rectangles in pixels. A ref of 0 draws nothing.
 */
public class BitmapManager {

    private static BitmapManager instance;

    private Resources resources;
    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    public static synchronized BitmapManager getInstance() {
        if (instance == null)
            instance = new BitmapManager();
        return instance;
    }

    /**
     * Takes the view's resources. Bitmaps loaded from earlier resources are dropped.
     */
    public static synchronized void init(View view) {
        BitmapManager manager = getInstance();
        manager.resources = view.getResources();
        manager.bitmaps.clear();
    }

    private synchronized Bitmap getBitmap(int ref) {
        Bitmap bitmap = bitmaps.get(ref);
        if (bitmap == null && ref != 0 && resources != null) {
            Bitmap raw = BitmapFactory.decodeResource(resources, ref);
            if (raw == null)
                return null;
            float scale = StatUtils.screenDensityX / 240f;
            bitmap = Bitmap.createScaledBitmap(raw, Math.max(1, Math.round(raw.getWidth() * scale)),
                    Math.max(1, Math.round(raw.getHeight() * scale)), true);
            bitmaps.put(ref, bitmap);
        }
        return bitmap;
    }

    public int getBitmapWidth(int ref) {
        Bitmap bitmap = getBitmap(ref);
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getBitmapHeight(int ref) {
        Bitmap bitmap = getBitmap(ref);
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    public void drawBitmap(Canvas c, int ref, int xDip, int yDip) {
        Bitmap bitmap = getBitmap(ref);
        if (bitmap != null)
            c.drawBitmap(bitmap, StatUtils.dipToPixel_X(xDip), StatUtils.dipToPixel_Y(yDip), null);
    }

    public void drawBitmap(Canvas c, int ref, Rect srcRectPix, Rect dstRectPix) {
        Bitmap bitmap = getBitmap(ref);
        if (bitmap != null)
            c.drawBitmap(bitmap, srcRectPix, dstRectPix, null);
    }

    /**
     * Draws one frame of a strip of square frames laid side by side: the frame width is the
     * bitmap's height.
     */
    public void drawBitmapFrame(Canvas c, int ref, int frame, Point posDip) {
        Bitmap bitmap = getBitmap(ref);
        if (bitmap == null)
            return;
        int size = bitmap.getHeight();
        int x = StatUtils.dipToPixel_X(posDip.x);
        int y = StatUtils.dipToPixel_Y(posDip.y);
        srcRect.set(frame * size, 0, (frame + 1) * size, size);
        dstRect.set(x, y, x + size, y + size);
        c.drawBitmap(bitmap, srcRect, dstRect, null);
    }
}

/*
 * Gives each shadowed SurfaceView one holder backed by a display-sized ARGB bitmap, so code that
 * locks the holder's canvas draws real pixels that tests can read back. Attaching the view calls
 * every registered callback with surfaceCreated and then surfaceChanged at the bitmap's size, so a
 * drawing thread waiting for its surface can start.
 */
package com.nordano.smileypops.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Replaces Robolectric's ShadowSurfaceView (whose FakeSurfaceHolder.lockCanvas() always returns
 * null and which never calls surfaceCreated) with one whose holder draws into a real Bitmap.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceViewShadow extends ShadowSurfaceView {
  @RealObject SurfaceView realView;
  private BitmapHolder holder;

  public static class BitmapHolder extends FakeSurfaceHolder {
    public final Bitmap bitmap;
    /**
     * Counts unlockCanvasAndPost calls; it is volatile so a test thread sees posts made by the
     * drawing thread.
     */
    public volatile int posted;
    BitmapHolder(int w, int h) { bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { posted++; }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
  }

  @Implementation
  @Override
  protected SurfaceHolder getHolder() { return bitmapHolder(); }

  /**
   * Synchronized so the holder is made once, even when two threads ask for it first at the same
   * time; it takes the display's pixel width and height.
   */
  public synchronized BitmapHolder bitmapHolder() {
    if (holder == null) {
      DisplayMetrics dm = realView.getResources().getDisplayMetrics();
      holder = new BitmapHolder(dm.widthPixels, dm.heightPixels);
    }
    return holder;
  }

  /** Behave like a real surface: created + changed when the view is attached. */
  @Implementation
  @Override
  protected void onAttachedToWindow() {
    BitmapHolder h = bitmapHolder();
    for (SurfaceHolder.Callback cb : h.getCallbacks()) {
      cb.surfaceCreated(h);
      cb.surfaceChanged(h, PixelFormat.RGBA_8888, h.bitmap.getWidth(), h.bitmap.getHeight());
    }
  }
}

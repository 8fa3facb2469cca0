package com.tornemex.spiderinphone.ispider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

import setup.SpiderInitializer;

/**
 * Transparent surface over the whole overlay. Once its surface exists, the animation thread waits
 * for the delay the user chose, then draws the spider crawling over the screen, turning as it
 * goes, until it is stopped.
 */
public class FieldSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /** Pixels the spider moves each frame at size 1. */
    public static final float STEP = 3f;
    public static final long FRAME_MILLIS = 40;

    /** 0: show at once, 1: after ten seconds, 2: after showDelayUserValue seconds. */
    public int showDelayIndex;
    public int showDelayUserValue;
    /** 1 + size/100 of the spider's base size, as the preview maps the size. */
    public float spiderScale = 1f;
    public AnimationThread animationThread;

    /** Centre of the spider and its heading in degrees; 0 heads right. */
    public float spiderX;
    public float spiderY;
    public float heading;
    public final Random random = new Random();
    public final Matrix matrix = new Matrix();

    public FieldSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    public void setSpiderSize(int size) {
        spiderScale = 1 + (float) size / 100;
    }

    public long showDelayMillis() {
        return showDelayIndex == 1 ? 10000L : showDelayIndex == 2 ? showDelayUserValue * 1000L : 0L;
    }

    /** Moves the spider one frame ahead; at an edge it turns back into the screen. */
    public void step() {
        heading += random.nextInt(21) - 10;
        double angle = Math.toRadians(heading);
        spiderX += (float) Math.cos(angle) * STEP * spiderScale;
        spiderY += (float) Math.sin(angle) * STEP * spiderScale;
        if (spiderX < 0 || spiderX > getWidth() || spiderY < 0 || spiderY > getHeight()) {
            spiderX = Math.max(0, Math.min(spiderX, getWidth()));
            spiderY = Math.max(0, Math.min(spiderY, getHeight()));
            heading += 180;
        }
    }

    /** Draws one frame: the spider at its place, heading and size on a cleared canvas. */
    public void drawFrame(Canvas canvas) {
        Bitmap spider = SpiderInitializer.spiderBitmap;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        matrix.setTranslate(-spider.getWidth() / 2f, -spider.getHeight() / 2f);
        matrix.postScale(spiderScale, spiderScale);
        matrix.postRotate(heading);
        matrix.postTranslate(spiderX, spiderY);
        canvas.drawBitmap(spider, matrix, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        animationThread = new AnimationThread();
        animationThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (animationThread != null) {
            animationThread.running = false;
        }
    }

    public class AnimationThread extends Thread {
        public volatile boolean running = true;

        @Override
        public void run() {
            long showTime = SystemClock.uptimeMillis() + showDelayMillis();
            // the spider comes in at the left edge, heading right
            spiderX = 0;
            spiderY = getHeight() / 2f;
            heading = 0;
            while (running) {
                if (SystemClock.uptimeMillis() >= showTime) {
                    step();
                    Canvas canvas = getHolder().lockCanvas();
                    if (canvas != null) {
                        drawFrame(canvas);
                        getHolder().unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}

/*
 * Draws one bitmap, chosen by the first styled attribute, centered in a view whose height fits the
 * bitmap at a base scale that makes its width equal the screen's longer side. setZoom multiplies
 * that base scale, rebuilds the shared Matrix and redraws; onLayout rebuilds the matrix for the
 * new size, and onDraw only applies it.
 */
package com.tornemex.spiderinphone.ispider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import res.StyleableAttrs;

public class AnimalZoomPreview extends View
{

	// image to draw
	public Bitmap animalBitmap;
	public float baseScale = 1.0f;
	public float zoomScale = 1.0f;

	public int bitmapWidth;
	public int bitmapHeight;

	// screen size
	public int screenSize;

	public Matrix matrix;


	public AnimalZoomPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		// init spider bitmap
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.attrs, 0, 0);
		// The layout must supply this attribute, since the bitmap's size is read right away.
		int animalResId = a.getResourceId(0, -1);
		animalBitmap = BitmapFactory.decodeResource(getResources(), animalResId);

		bitmapWidth = animalBitmap.getWidth();
		bitmapHeight = animalBitmap.getHeight();

		a.recycle();

		// screen size
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		screenSize = size.x > size.y ? size.x : size.y;

		// matrix
		matrix = new Matrix();

		// Example: a 1920 by 1080 screen gives screenSize 1920; with a 480-pixel-wide bitmap
		// baseScale is 4.0, and zoom 1.5 later gives zoomScale 6.0.
		baseScale = (float)screenSize / (float)bitmapWidth;
		zoomScale = baseScale;
	}



	public final void updateMatrix()
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		float scaledWidth = zoomScale * bitmapWidth;
		float scaledHeight = zoomScale * bitmapHeight;

		// scale the matrix
		matrix.setScale(zoomScale, zoomScale);

		// translation
		float x = (viewWidth - scaledWidth) / 2;
		// The offsets go negative when the zoomed bitmap outgrows the view: a 1080-wide view and a
		// 2880-wide image give x = -900, so equal parts are cut off each side.
		float y = (viewHeight - scaledHeight) / 2;
		matrix.postTranslate(x, y);
	}



	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(animalBitmap, matrix, null);
	}


	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		updateMatrix();
	}



	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height ignores the spec and uses the base scale only, so zooming never resizes the
		// view.
		int height = (int) (baseScale * bitmapHeight);

		setMeasuredDimension(width, height);
	}



	// set the zoom factor
	public void setZoom(float zoom)
	{
		zoomScale = baseScale * zoom;
		updateMatrix();
		invalidate();
    }
}

/*
 * Touch events extend a single Path, onDraw strokes that path on the view, and getDataURI draws
 * the same path onto a white bitmap the size of the view and encodes it as PNG.
 */
package se.calvedor.mwl.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A pad on which the user draws a signature with a finger. The drawing is handed on as an image
 * data URI.
 */
public class Signature extends View {

	/**
	 * Accumulates every stroke since the last clear; each new touch-down starts a new subpath, so
	 * separate strokes are never joined.
	 */
	private final Path _path = new Path();
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Signature(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(4f);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		_paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Wipes the drawing.
	 */
	public void clear() {
		_path.reset();
		invalidate();
	}

	/**
	 * The drawing, black on white, as a "data:image/png;base64," URI.
	 */
	public String getDataURI() {
		// Bitmap.createBitmap rejects a zero width or height, which a view has before layout, so
		// the image is at least 1 by 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The view draws on a transparent background, so the image is filled with white first to
		// give black on white.
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(_path, _paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// NO_WRAP keeps the base64 text on one line, so the URI contains no line breaks.
		return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(_path, _paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			// Returning true for the down event below keeps the following move and up events of
			// the gesture coming to this view.
			case MotionEvent.ACTION_DOWN:
				_path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// A move event can batch several earlier positions; adding them before the current
				// point keeps fast strokes from being cut into straight chords.
				for (int i = 0; i < event.getHistorySize(); i++) {
					_path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				_path.lineTo(event.getX(), event.getY());
				break;
			default:
				// Other actions, such as cancel or a second pointer, are reported as unhandled and
				// leave the path as it is.
				return false;
		}
		// Asks for a redraw so onDraw shows the extended path.
		invalidate();
		return true;
	}
}

/*
 * Draws a map marker by inflating the mwl_map_marker layout, tinting the background shape behind
 * its text, setting the text, and rendering the whole view into a bitmap. setColor and setText
 * return the marker so calls can be chained, as createMapMarkerIcon does. Later color or text
 * changes do not alter a drawable already returned by getMarkerAsDrawable.
 */
package se.calvedor.mwl.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.calvedor.mwl.R;
import se.calvedor.mwl.interfaces.IMapItem;

@SuppressLint("InflateParams")
public class MapMarker {
	private View _view;
	private TextView _markerTextView;
	private Context _context;
	private View _markerBodyView;
	private GradientDrawable _colorShape;
	/**
	 * Opaque white in ARGB, applied to the shape in the constructor so a marker that is never
	 * colored still has a fill.
	 */
	private int _color = 0xffffffff;
	
	public MapMarker(Context context) {
		_context = context;
		LayoutInflater inflator = LayoutInflater.from(_context);
		_view = inflator.inflate(R.layout.mwl_map_marker, null);
		_markerTextView = (TextView)_view.findViewById(R.id.mwl_map_marker_text);
		_colorShape = (GradientDrawable)_markerTextView.getBackground();
		_colorShape.setColor(_color);
		_markerBodyView = _view.findViewById(R.id.mwl_map_marker_body);
	}
	
	public int getColor() {
		return _color;
	}
	
	public MapMarker setColor(int color) {
		_color = color;
		_colorShape.setColor(color);
		return this;
	}
	
	public MapMarker setText(String text) {
		_markerTextView.setText(text);
		return this;
	}
	
	@SuppressWarnings("deprecation")
	public BitmapDrawable getMarkerAsDrawable() {
		_view.setDrawingCacheEnabled(true);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		_view.setLayoutParams(lp);

		Drawable markerBackground = _markerBodyView.getBackground();
		// EXACTLY specs force the view to the intrinsic size of the body's background, so a 40 by
		// 60 pixel background yields a 40 by 60 bitmap whatever the text length.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(markerBackground.getIntrinsicWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(markerBackground.getIntrinsicHeight(), View.MeasureSpec.EXACTLY);

		_view.measure(widthSpec, heightSpec);

		_view.layout(0, 0, _view.getMeasuredWidth(), _view.getMeasuredHeight());
		_view.buildDrawingCache();
		// The cache bitmap is copied into an immutable ARGB_8888 bitmap because
		// destroyDrawingCache below releases the cache.
		Bitmap b = _view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
		_view.setDrawingCacheEnabled(false);
		_view.destroyDrawingCache();

		return new BitmapDrawable(_context.getResources(), b);
	}

	public static Drawable createMapMarkerIcon(IMapItem mapItem, Context context)
	{
		return new MapMarker(context)
			.setColor(mapItem.getMarkerColor())
			.setText(mapItem.getMarkerText())
			.getMarkerAsDrawable();
	}
}

/*
 * Holds the label, description, position and marker text and color of one map item, and tells
 * registered change listeners when any of these is set. Notifying setters store the value first
 * and then call notifyOnMapItemChangedListeners on the caller's thread, so listeners see the new
 * value. Only the listener list is guarded by a lock. The click listener and drawable icon are set
 * without notification.
 */
package se.calvedor.mwl.common;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.interfaces.IMapItem;

public class MapItem implements IMapItem {
	private String _label;
	private String _description;
	/**
	 * Both coordinates start at 200, outside the range any real longitude or latitude takes, until
	 * a setter replaces them.
	 */
	private double _longitude = 200;
	private double _latitude = 200;
	/**
	 * Final so the same list object is the lock for add, remove and the snapshot. Duplicates are
	 * allowed, so a listener added twice is called twice.
	 */
	private final List<OnMapItemChangedListener> _mapItemChangedListeners = new ArrayList<OnMapItemChangedListener>();
	private OnMapItemClickedListener _onMapItemClickedListener;
	private String _mapMarkerText;
	private int _mapMarkerColor;
	private int _drawableIcon = -1;
	
	@Override
	public String getLabel() {
		return _label;
	}

	@Override
	public void setLabel(String label) throws MwlListenerException {
		_label = label;
		notifyOnMapItemChangedListeners(this);
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String description) throws MwlListenerException {
		_description = description;
		notifyOnMapItemChangedListeners(this);
	}

	@Override
	public double getLatitude() {
		return _latitude;
	}

	@Override
	public void setLatitude(double latitude) throws MwlListenerException {
		_latitude = latitude;
		notifyOnMapItemChangedListeners(this);
	}

	@Override
	public double getLongitude() {
		return _longitude;
	}

	@Override
	public void setLongitude(double longitude) throws MwlListenerException {
		_longitude = longitude;
		notifyOnMapItemChangedListeners(this);
	}

	@Override
	public void notifyOnMapItemChangedListeners(IMapItem item) throws MwlListenerException
	{
		List<OnMapItemChangedListener> listeners;
		synchronized(_mapItemChangedListeners)
		{
			// A copy is taken under the lock and iterated outside it, so a listener may add or
			// remove listeners while being called, and no lock is held while listener code runs.
			listeners = new ArrayList<OnMapItemChangedListener>(_mapItemChangedListeners);
		}
		for(OnMapItemChangedListener listener: listeners)
		{
			try
			{
				listener.onMapItemChanged(item);
			}
			catch (Exception e)
			{
				// The first listener that throws stops the loop: later listeners are not called,
				// the setter's field has already changed, and the cause reaches the caller wrapped
				// in MwlListenerException.
				throw new MwlListenerException(e);
			}
		}
	}
	
	@Override
	public void addOnMapItemChangedListener(OnMapItemChangedListener onMapItemChangedListener) {
		synchronized(_mapItemChangedListeners)
		{
			_mapItemChangedListeners.add(onMapItemChangedListener);
		}
	}
	
	@Override
	public void removeOnMapItemChangedListener(OnMapItemChangedListener onMapItemChangedListener) {
		synchronized(_mapItemChangedListeners)
		{
			_mapItemChangedListeners.remove(onMapItemChangedListener);
		}
	}

	@Override
	public OnMapItemClickedListener getOnMapItemClickedListener() {
		return _onMapItemClickedListener;
	}

	@Override
	public void setOnMapItemClickedListener(OnMapItemClickedListener onMapItemSelectedListener) {
		_onMapItemClickedListener = onMapItemSelectedListener;
	}

	@Override
	public void setMarkerText(String text) throws MwlListenerException {
		_mapMarkerText = text;
		notifyOnMapItemChangedListeners(this);
	}

	@Override
	public String getMarkerText() {
		return _mapMarkerText;
	}

	@Override
	public void setMarkerColor(int color) throws MwlListenerException {
		_mapMarkerColor = color;
		notifyOnMapItemChangedListeners(this);
	}

	@Override
	public int getMarkerColor() {
		return _mapMarkerColor;
	}

	@Override
	public void setDrawableIcon(int drawableIcon) {
		_drawableIcon = drawableIcon;
	}
	
	@Override
	public int getDrawableIcon() {
		return _drawableIcon;
	}

}

/*
 * Adapts a list of status Types for a spinner, showing each type's name on a background coloured
 * by the status helper of the registered IStatusMediator module. getView builds the closed spinner
 * view and getDropDownView builds each row of the open list. Both inflate their layout only when
 * no view is recycled and keep the found views in a ViewHolder stored as the view's tag.
 */
package se.calvedor.mwl.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import se.calvedor.mwl.R;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

/**
 * StatusAdapter contains methods to explain how each status should look.
 *
 */
public class StatusAdapter extends ArrayAdapter<Type> {
	private final LayoutInflater _inflater;
	
	public StatusAdapter(Context context, List<Type> statusList) {
		// Resource id 0 is passed because both view methods inflate their own layouts.
		super(context, 0, statusList);
		_inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Type statusType = getItem(position);
		
		View view;
		ViewHolder viewHolder;
		
		if (convertView == null) {
			view = _inflater.inflate(R.layout.mwl_spinner_status_view, null);

			viewHolder = new ViewHolder();
			viewHolder._container = view;
			viewHolder._title = (TextView) view.findViewById(R.id.status_title);
			view.setTag(viewHolder);
			
		} else {
			view = convertView;
			// A recycled view must have been built by this method, since its tag is cast back to
			// the holder; the title is then rewritten for the new position.
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder._title.setText(statusType.getName());
		
		// Any failure in looking up the module, helper or colour is logged as a warning and leaves
		// the background unchanged, so a recycled view keeps the previous item's colour.
		try {
			viewHolder._container.setBackgroundColor(
					Application.getInstance()
					           .getModules().get(IStatusMediator.class)
					           .getStatusHelper()
					           .getStatusColor(statusType, getContext()));
		} catch (Exception ex) {
            Log.warning("StatusAdapter.getView(): Error while setting the status spinner background.", ex);
        }
		return view;
	}
	

	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Type statusType = getItem(position);
		
		LinearLayout view;
		ViewHolder viewHolder;
		
		if (convertView == null) {
			// The cast requires the root of the dropdown layout to be a LinearLayout.
			view = (LinearLayout) _inflater.inflate(R.layout.mwl_spinner_status_dropdown_view, null);
			
			viewHolder = new ViewHolder();
			viewHolder._container = view;
			viewHolder._title = (TextView) view.findViewById(R.id.status_dropdown_title);
			view.setTag(viewHolder);
			
		} else {
			view = (LinearLayout) convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder._title.setText(statusType.getName());
		try {
			viewHolder._container.setBackgroundColor(
					Application.getInstance()
					           .getModules().get(IStatusMediator.class)
					           .getStatusHelper()
					           .getStatusColor(statusType, getContext()));
		} catch (Exception ex) {
            Log.warning("StatusAdapter.getDropDownView(): Error while setting the status spinner background.", ex);
        }
		return view;
	}
	
	static class ViewHolder { 
		View _container;
		TextView _title; 
	}
}

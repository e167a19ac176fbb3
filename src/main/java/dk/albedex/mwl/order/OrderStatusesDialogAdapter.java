/*
 * Adapts a list of status types to plain text rows for a list view, coloring each row through the
 * status helper.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusHelper;

public class OrderStatusesDialogAdapter extends BaseAdapter {

    private LayoutInflater _layoutInflater;
    private List<Type> _statusTypes;
    private Context _context;
    private IStatusHelper _statusHelper;

    public OrderStatusesDialogAdapter(Context context, IStatusHelper statusHelper, List<Type> statusTypes) {
        _statusTypes = statusTypes;
        _statusHelper = statusHelper;
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _statusTypes.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        
        // A recycled row is reused; otherwise the platform's one-line list item layout, whose root
        // is a TextView, is inflated.
        if (convertView == null) {
            view = (TextView)_layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
        } else {
            view = (TextView)convertView;
        }

        Type type = _statusTypes.get(position);

        view.setText(type.getName());
        // Background and text colors come from the helper for this status, so rows differ by
        // status.
        view.setBackgroundColor(_statusHelper.getStatusColor(type, _context));
        view.setTextColor(_statusHelper.getStatusTextColor(type, _context));

        return view;
    }

    @Override
    public Object getItem(int position) {
        return _statusTypes.get(position);
    }

    /**
     * The row id is the status id, so click listeners receive it as their id argument.
     */
    @Override
    public long getItemId(int position) {
        return ((Type)_statusTypes.get(position)).getId();
    }
}

/*
 * Compound view showing a numeric quantity and a unit label, with plus and minus buttons that step
 * the quantity by one. Every change, whether from code or a button, goes through setQuantity. It
 * asks the optional listener first and stores and displays the value only if the listener agrees
 * or none is set.
 */
package se.calvedor.mwl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.calvedor.mwl.R;

public class QuantityPickerView extends FrameLayout implements View.OnClickListener {

	private TextView _tvQuantity;
	private TextView _tvUnit;
	
	private OnQuantityChangedListener _listener;

	private double _quantity;
		
	/**
	 * The shorter constructors chain here, so init inflates the layout exactly once per instance.
	 */
	public QuantityPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public QuantityPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuantityPickerView(Context context) {
		this(context, null, 0);
	}
	
	private void init() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.mwl_quantity_picker, null);
		v.findViewById(R.id.btn_plus).setOnClickListener(this);
		v.findViewById(R.id.btn_minus).setOnClickListener(this);
		v.findViewById(R.id.amount_container).setOnClickListener(this);
		_tvQuantity = (TextView)v.findViewById(R.id.tv_quantity);
		_tvUnit = (TextView)v.findViewById(R.id.tv_unit);
		addView(v);
	}
	
	/**
	 * Example: at 2.0, plus calls setQuantity(3.0); if the listener returns false, _quantity and
	 * the text stay at 2.0, otherwise the text becomes "3.0" because String.valueOf prints a
	 * double.
	 */
	public void setQuantity(double quantity) {
		if (callbackQuantityChanged(quantity)) {
			_quantity  = quantity;
			_tvQuantity.setText(String.valueOf(_quantity));
		}
	}
	
	public double getQuantity() {
		return _quantity;
	}

	/**
	 * A null unit is shown as the text "null".
	 */
	public void setUnit(String unit) {
		_tvUnit.setText(String.valueOf(unit));
	}
	
	
	public String getUnit() {
		return _tvUnit.getText().toString();
	}
	
	public void setOnQuantityChangedListener(OnQuantityChangedListener listener) {
		_listener = listener;
	}
	
	private boolean callbackQuantityChanged(double quantity) {
		return _listener != null ? _listener.onQuantityChanged(quantity) : true;
	}
	
	private void increase() {
		setQuantity(_quantity + 1);
	}

	private void decrease() {
		setQuantity(_quantity - 1);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_plus) {
			increase();
		} else if (id == R.id.btn_minus) {
			decrease();
		} else if (id == R.id.amount_container) {
		}
	}
	
	public interface OnQuantityChangedListener {
		boolean onQuantityChanged (double quantity);
	}
}

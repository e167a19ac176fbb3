/*
 * Checks the quantity picker view: plus and minus step the quantity by one, and the text view
 * shows it as a double such as "3.0". Once a listener is set, any new value it rejects leaves both
 * the quantity and the text unchanged.
 */
package se.calvedor.mwl.widget;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.albedex.mwl.app.R;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
public class QuantityPickerViewTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@Test
	public void plusAndMinusStepTheQuantityUnlessTheListenerVetoesTheNewValue() {
		QuantityPickerView picker = new QuantityPickerView(RuntimeEnvironment.getApplication());
		TextView shown = (TextView) picker.findViewById(R.id.tv_quantity);
		picker.setUnit("pcs");
		assertEquals("pcs", picker.getUnit());
		picker.setQuantity(2);
		picker.findViewById(R.id.btn_plus).performClick();
		assertEquals(3.0, picker.getQuantity(), 0);
		assertEquals("3.0", shown.getText().toString());

		picker.setOnQuantityChangedListener(new QuantityPickerView.OnQuantityChangedListener() {
			@Override
			public boolean onQuantityChanged(double quantity) {
				// Accepts only 0 to 3. So plus from 3 (giving 4) and setQuantity(-1) are both
				// refused, while minus from 3 to 2 passes.
				return quantity >= 0 && quantity <= 3;
			}
		});
		picker.findViewById(R.id.btn_plus).performClick();
		assertEquals(3.0, picker.getQuantity(), 0);
		assertEquals("3.0", shown.getText().toString());
		picker.findViewById(R.id.btn_minus).performClick();
		assertEquals(2.0, picker.getQuantity(), 0);
		picker.setQuantity(-1);
		assertEquals(2.0, picker.getQuantity(), 0);
		assertEquals("2.0", shown.getText().toString());
	}
}

/*
 * Hosts the order create/edit fragment in an activity. On a fresh start it builds the fragment,
 * either to edit the order named by the orderId extra or to create one for the userId extra. After
 * a restart it reuses the fragment restored by the fragment manager. Once the fragment reports a
 * saved order, the activity returns RESULT_OK to its caller and closes.
 */
package se.calvedor.mwl.order;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.util.EventArgs;
import se.calvedor.mwl.util.Log;
import se.velrivio.ui.ActivityBase;

public class OrderCreateEditActivity extends ActivityBase implements IOrderUI.OrderCreateEditListener
{
    /* Public static constants */
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_ORDER_ID = "orderId";

    /* Protected attributes. */
    protected Fragment _createEditFragment;
    /**
     * When true, the layout and fragment setup in onCreate is skipped entirely, and only the base
     * class setup runs.
     */
    protected boolean _dontUseOnCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (_dontUseOnCreate == false)
        {
            setContentView(R.layout.order_create_edit_activity);

            String orderId = getIntent().getExtras().getString(PARAM_ORDER_ID);

            try
            {
                // The order of the checks matters. Restored state wins over the extras, so the
                // fragment is not rebuilt and its edits survive a restart.
                if (savedInstanceState != null)
                {
                    // The fragment manager has already restored the fragment and its state.
                    _createEditFragment = getFragmentManager().findFragmentById(R.id.order_create_edit_container);
                }
                else if (orderId != null)
                {
                    _createEditFragment = OrderCreateEditFragment.newInstance(orderId);
                }
                else
                {
                    // The user id is used only when no orderId extra is given. Bundle.getInt
                    // returns 0 when the key is absent.
                    int userId = getIntent().getExtras().getInt(PARAM_USER_ID);
                    _createEditFragment = OrderCreateEditFragment.newInstance(userId);
                }

                // The fragment is committed only on a fresh start. A restored fragment is already
                // attached, and replacing it would discard its state.
                if (savedInstanceState == null)
                {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.order_create_edit_container, _createEditFragment);
                    fragmentTransaction.commit();
                }
            }
            catch (Exception e)
            {
                // A failure here is only logged, so the activity stays open with an empty
                // container.
                Log.error("Error showing the order create/edit fragment via OrderCreateEditActivity", e);
            }
        }
    }

    /**
     * Called by the fragment through OrderCreateEditListener. RESULT_OK lets the starting activity
     * tell a save from a back-out before this activity finishes.
     */
    public void onOrderSaved(IOrder order, EventArgs args)
    {
        setResult(RESULT_OK);
        finish();
    }
}

/*
 * Screen that applies one order status to a list of orders passed in its intent. It either shows a
 * summary fragment and a signature fragment side by side, when the layout has a signature
 * container, or shows them as two action-bar tabs that share one container. If any order carries
 * the WITHOUT_SIGNATURE deviation, neither fragment is set up. The fragments call back through
 * ChangeOrderStatusListener to read the orders and deviations and to send, and each send runs a
 * SendTask under a progress dialog. When the task reports back, the activity closes. A Handler,
 * which other code can reach through getHandler, reacts to message 1 by asking whether to complete
 * without a signature.
 */
package dk.albedex.mwl.order;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import dk.albedex.order.DeviationCode;

import java.util.List;

import javax.inject.Inject;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.widget.Signature;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.ui.ActivityBase2;

/**
 * The activity is both the fragments' callback target and the SendTask completion target, so every
 * send path ends in onSendTaskFinished.
 */
public class ChangeOrderStatusActivity extends ActivityBase2 implements
        ChangeOrderStatusListener, SendTask.OnSendTaskFinishedListener {

    private static final String FRAGMENT_SUMMARY = "fragmentSummary";
    private static final String FRAGMENT_SIGNATURE = "fragmentSignature";

    /**
     * Intent extra keys: the status must be a parcelable Type, and the order list a parcelable
     * ArrayList of CustomOrderItem.
     */
    public static final String PARAM_ORDER_STATUS = "orderStatus";
    public static final String PARAM_ORDER_LIST = "orderList";

    protected ProgressDialog _progressDialog;
    protected ChangeOrderStatusSignatureFragment _signatureFragment;
    protected ChangeOrderStatusSummaryFragment _summaryFragment;
    protected IDeviationFactory _deviationFactory;

    protected List<CustomOrderItem> _orderList;
    protected Type _statusType;

    private static final String SAVE_SELECTED_TAB = "selectedTab";
    /**
     * 0 is the summary tab and 1 the signature tab; it is saved in onSaveInstanceState so the same
     * tab is selected again after recreation.
     */
    private int _currentTab;
    
    /**
     * Created in onCreate on the main thread, so the Handler is bound to that thread's looper and
     * its dialogs run on the UI thread.
     */
    private MessageHandler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_status_activity);
        // Both extras are required: the list is iterated by ContainsDeviation below, and the
        // status is dereferenced for the title.
        _orderList = getIntent().getParcelableArrayListExtra(PARAM_ORDER_LIST);      

        _statusType = getIntent().getParcelableExtra(PARAM_ORDER_STATUS);

        messageHandler = new MessageHandler();
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(_statusType.getName());

        // On first launch no bundle exists, so the summary tab is the default.
        if (savedInstanceState != null) {
            _currentTab = savedInstanceState.getInt(SAVE_SELECTED_TAB);
        } else {
            _currentTab = 0;
        }

        // Each order's getDeviation() must be non-null, because equals is called on it. If any
        // order matches, no fragment or tab is created, and the layout is left without a summary
        // or signature pane.
        boolean isTheOrderListContainsDeviationWithoutSignature = ContainsDeviation(_orderList, DeviationCode.WITHOUT_SIGNATURE);  
        if (!isTheOrderListContainsDeviationWithoutSignature) {
        
	        // The presence of the signature container in the inflated layout decides between the
	        // two-pane layout and the tabbed layout.
	        if (findViewById(R.id.signatureFragment) != null) {
	            // tablet, use fragments as container
	            _summaryFragment = (ChangeOrderStatusSummaryFragment) getFragmentManager()
	                    .findFragmentById(R.id.statusMainFragment);
	            // After recreation, the FragmentManager has already restored the fragment into its
	            // container, so it is added only when absent; otherwise a second copy would be
	            // stacked on top.
	            if (_summaryFragment == null) {
	                _summaryFragment = ChangeOrderStatusSummaryFragment
	                        .newInstance(_statusType.getId());
	                getFragmentManager().beginTransaction()
	                        .add(R.id.statusMainFragment, _summaryFragment)
	                        .commit();
	            }
	            _signatureFragment = (ChangeOrderStatusSignatureFragment) getFragmentManager()
	                    .findFragmentById(R.id.signatureFragment);
	            if (_signatureFragment == null) {
	                _signatureFragment = ChangeOrderStatusSignatureFragment
	                        .newInstance();
	                getFragmentManager().beginTransaction()
	                        .add(R.id.signatureFragment, _signatureFragment)
	                        .commit();
	            }
	        } else {
	          
	
	            // In tab mode, the fragments are found by the tags that the tab listener gives
	            // them in replace. On first launch both lookups return null, and the fragments are
	            // created on first selection.
	            _summaryFragment = (ChangeOrderStatusSummaryFragment) getFragmentManager()
	                    .findFragmentByTag(FRAGMENT_SUMMARY);
	            _signatureFragment = (ChangeOrderStatusSignatureFragment) getFragmentManager()
	                    .findFragmentByTag(FRAGMENT_SIGNATURE);
	
	            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	
	            FragmentTabListener tabListener = new FragmentTabListener();
	            // Passing true as the second argument selects the tab as it is added, which calls
	            // onTabSelected for it, so the saved tab's fragment is attached without any extra
	            // step.
	            actionBar.addTab(actionBar
	                    .newTab()
	                    .setText(R.string.tab_summary)
	                    .setTabListener(tabListener), _currentTab == 0);
	            actionBar.addTab(actionBar
	                    .newTab()
	                    .setText(R.string.tab_pod)
	                    .setTabListener(tabListener), _currentTab == 1);
	        }
        }
        // Created on every branch, because each send path shows it and onSendTaskFinished
        // dismisses it.
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setMessage(getString(R.string.progress_sending));

        _deviationFactory = new DeviationFactory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_SELECTED_TAB, _currentTab);
    }

    public android.os.Handler getHandler() {
      return messageHandler;
    }

    private boolean isTabletLayout() {
        ActionBar actionBar = getActionBar();
        // True only when exactly one tab exists and the signature container is present.
        return actionBar.getTabCount() == 1
                && findViewById(R.id.signatureFragment) != null;
    }

    /**
     * Shares the activity's fragment fields. A fragment is created and placed on its first
     * selection, then detached and attached on later switches, so its state and views survive tab
     * changes.
     */
    private class FragmentTabListener implements ActionBar.TabListener {

        public FragmentTabListener() {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Recorded before the switch so that onSaveInstanceState always stores the tab last
            // shown.
            _currentTab = tab.getPosition();
            switch (tab.getPosition()) {
            case 0:
                if (_summaryFragment == null) {
                    _summaryFragment = ChangeOrderStatusSummaryFragment
                            .newInstance(_statusType.getId());
                    // Both tabs use the same statusMainFragment container; the tag is what lets
                    // onCreate find the fragment again after recreation.
                    ft.replace(R.id.statusMainFragment, _summaryFragment,
                            FRAGMENT_SUMMARY);
                } else {
                    ft.attach(_summaryFragment);
                }
                break;
            case 1:
                if (_signatureFragment == null) {
                    _signatureFragment = ChangeOrderStatusSignatureFragment
                            .newInstance();
                    ft.replace(R.id.statusMainFragment, _signatureFragment,
                            FRAGMENT_SIGNATURE);
                } else {
                    ft.attach(_signatureFragment);
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Detach removes the fragment's view but keeps the fragment in the manager, which is
            // what lets onTabSelected simply attach it again.
            if (tab.getPosition() == 0) { // summary tab
                if (_summaryFragment != null) {
                    ft.detach(_summaryFragment);
                }
            } else if (tab.getPosition() == 1) { // signature tab
                if (_signatureFragment != null) {
                    ft.detach(_signatureFragment);
                }
            }
        }
    }

    @Override
    public void onSendDeviation(DeviationCode deviation) {
        // The dialog stays up until SendTask calls onSendTaskFinished, which dismisses it and
        // closes the screen.
        _progressDialog.show();
        //execute the async task
        new SendTask(_statusType, deviation, _orderList, this).execute();
    }
    
    /**
     * Same as onSendDeviation, but with the status given by the caller; the handler uses it to
     * send COMPLETED whatever status opened the screen.
     */
    private void SendOrderStatusesAndDeviations(se.calvedor.mwl.common.Type orderStatus, dk.albedex.order.DeviationCode deviation )
    {
    	_progressDialog.show();
        //execute the async task
        new SendTask(orderStatus, deviation, _orderList, this).execute();
    }

    @Override
    public void onSendSignature(Signature signature, String printedName) {
        _progressDialog.show();
        // Uses the constructor that takes a signature, the printed name and the orders instead of
        // a deviation code.
        new SendTask(_statusType, signature, printedName, _orderList, this)
                .execute();
    }

    @Override
    public List<dk.albedex.mwl.order.CustomOrderItem> getOrderList() {
        return _orderList;
    }

    @Inject
    CommunicationBase communication;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, CustomOrderListActivity.class);
            // The credential id from the injected communication object is passed under the
            // "userId" key. CLEAR_TOP returns to an existing list activity in the task and removes
            // the activities above it.
            intent.putExtra("userId", communication.getCredentialId());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            itemSelected = true;
        } else {
            itemSelected = super.onOptionsItemSelected(item);
        }
        return itemSelected;
    }

    
    @Override
    public List<DeviationCode> getDeviations() {
        // The allowed deviations depend on both the orders and the status id, so the result can
        // differ between lists passed to the same status.
        return _deviationFactory.getDeviations(_orderList,
                _statusType.getId());
    }

    @Override
    public void onSendTaskFinished() {
        _progressDialog.dismiss();
        // Every completed send closes this screen; no result is set for the caller.
        finish();
    }
    
    /**
     * Linear scan that returns true at the first order whose deviation equals the code; an empty
     * list returns false.
     */
    private static boolean ContainsDeviation(List<CustomOrderItem> list, DeviationCode deviationCode)
    { 
    	for(CustomOrderItem object: list) {
    	if (object.getDeviation().equals(deviationCode))
    			return true;
    	 } 
    	return false; 
    }
    
    
    /**
     * Acts only on message what == 1 and ignores all others. It shows a dialog that cannot be
     * cancelled: yes sends COMPLETED using the first order's deviation, and no resets every order
     * to IN_CONFORMITY and restarts the screen.
     */
    private class MessageHandler extends android.os.Handler {
      
    	@Override
    	public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangeOrderStatusActivity.this);
    			builder.setMessage(R.string.finish_epod_without_signature_message).setCancelable(false)
    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					// Reads index 0, so the list must be non-empty; the first order's
    					// deviation is sent for the whole list.
    					SendOrderStatusesAndDeviations(OrderStatuses.COMPLETED, _orderList.get(0).getDeviation());
    				}
    			})
    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					for(CustomOrderItem order : _orderList)
    					{
    						order.setDeviation(DeviationCode.IN_CONFORMITY);
    					}
    					// Finishing and then starting the same intent recreates the screen from
    					// scratch, so onCreate runs again with that intent's extras.
    					finish();
    					startActivity(getIntent());  
    					dialog.cancel();
    				}
    			});
    			builder.show();
    		}
		}
      

     
    }

}

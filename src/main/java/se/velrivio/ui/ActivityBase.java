/*
 * Provides a fragment activity base that injects its fields from the application, reports user
 * interactions, and runs a title bar with a home button. Below Honeycomb, onCreate requests a
 * custom title window feature. onPostCreate then installs the custom bar layout, applies titles
 * that were set before the bar existed, and wires up the home button. On Honeycomb and later the
 * platform action bar is used instead. Both the custom home button and the action bar home item
 * open the main menu activity registered in the UI manager, and the menu item does so only while
 * homeButtonEnabled is true.
 */
package se.velrivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import javax.inject.Inject;

import se.velrivio.core.Injector;
import se.velrivio.core.UIManagerBase;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.userinteraction.UserInteractionBase;

/**
 * Base activity class for VelriVio activities.
 */
@Deprecated
public class ActivityBase extends FragmentActivity {

	/**
	 * Read by the custom home button, the action bar and onOptionsItemSelected, so one flag gates
	 * every home path; a subclass turns it off with setHomeButtonEnabled.
	 */
	private boolean homeButtonEnabled = true;

	@Inject
	LogBase log;

	@Inject
	UserInteractionBase userInteraction;

	@Inject
	UIManagerBase uiManager;

	/**
	 * Holds a title set before onPostCreate installed the custom bar, when its title view cannot
	 * yet be found.
	 */
	private CharSequence pendingTitle;
	/**
	 * Zero means no pending resource title.
	 */
	private int pendingTitleResId;

	private View.OnClickListener homeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			startActivity(createMainMenuIntent());
		}
	};

	/**
	 * Stores the flag first, so onPostCreate applies it if the bar is not built yet. Below
	 * Honeycomb the button may not exist yet, hence the null check. On API 11 to 13 neither branch
	 * runs, so only the stored flag takes effect, through onOptionsItemSelected.
	 */
	public void setHomeButtonEnabled(boolean enable) {
		homeButtonEnabled = enable;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			ImageButton btnHome = (ImageButton) findViewById(R.id.velrivio_actionbar_home);
			if (btnHome != null) {
				btnHome.setClickable(homeButtonEnabled);
			}
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setHomeButtonEnabled(homeButtonEnabled);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			TextView lblTitle = (TextView) findViewById(R.id.velrivio_actionbar_title);
			if (lblTitle != null) {
				lblTitle.setText(title);
			} else {
				pendingTitle = title;
			}
		} else {
			getActionBar().setTitle(title);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Null when injection in onCreate failed.
		if (userInteraction != null) {
			userInteraction.onUserInteraction();
		}
	}

	@Override
	public void setTitle(int titleId) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			TextView lblTitle = (TextView) findViewById(R.id.velrivio_actionbar_title);
			if (lblTitle != null) {
				lblTitle.setText(titleId);
			} else {
				pendingTitleResId = titleId;
			}
		} else {
			getActionBar().setTitle(titleId);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Runs here, after the subclass's onCreate has set its content, and the pending titles
			// below can only be shown once this layout exists.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.velrivio_actionbar);

			if (pendingTitle != null) {
				setTitle(pendingTitle);
			}

			// If both kinds were set early, the resource title is applied last and wins. For
			// example, setTitle("A") followed by setTitle(R.string.x) shows x, and so does the
			// reverse order.
			if (pendingTitleResId != 0) {
				setTitle(pendingTitleResId);
			}

			ImageButton btnHome = (ImageButton) findViewById(R.id.velrivio_actionbar_home);
			btnHome.setOnClickListener(homeClickListener);
			btnHome.setClickable(homeButtonEnabled);
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setHomeButtonEnabled(homeButtonEnabled);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Must be requested before any content view is set, so it runs right after
			// super.onCreate and before a subclass calls setContentView.
			getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		// The application object must implement Injector; this cast is outside the try, so a
		// failing cast is not caught.
		Injector injectorApplicationContext = (Injector) getApplication();
		try {
			// A failure is logged and the activity carries on with whatever fields were set. log
			// may still be null here, so the platform Log is the fallback.
			injectorApplicationContext.inject(this);
		} catch (Exception e) {
			String tag = getClass().getSimpleName();
			if (log != null) {
				log.e(tag, "PF_APP", "Error injecting field dependencies.", e);
			} else {
				Log.e(tag, "Error injecting field dependencies.", e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The home item is consumed (true is returned) even when navigation is disabled,
				// so it never reaches super.
				if (homeButtonEnabled) {
					startActivity(createMainMenuIntent());
				}
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private Intent createMainMenuIntent() {
		// Together, CLEAR_TOP and SINGLE_TOP make an existing main menu instance in the task come
		// to the front. Activities above it are finished, and it gets the intent in onNewIntent
		// rather than being recreated.
		Intent ret = new Intent(this, uiManager.getMainMenu().getActivity());
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ret.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return ret;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}
}

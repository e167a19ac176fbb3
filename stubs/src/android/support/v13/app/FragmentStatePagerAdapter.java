/*
 * Stand-in for the support library's v13 FragmentStatePagerAdapter, which no registry serves: a
 * pager adapter over framework fragments. It adds the fragment of each page the pager asks for,
 * removes pages the pager drops, and shows the primary page's menu.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager manager;
	private final ArrayList<Fragment> pages = new ArrayList<Fragment>();
	private FragmentTransaction transaction;
	private Fragment primary;

	public FragmentStatePagerAdapter(FragmentManager manager) {
		this.manager = manager;
	}

	/** The fragment of a page. */
	public abstract Fragment getItem(int position);

	private FragmentTransaction transaction() {
		if (transaction == null) {
			transaction = manager.beginTransaction();
		}
		return transaction;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		while (pages.size() <= position) {
			pages.add(null);
		}
		Fragment page = pages.get(position);
		if (page == null) {
			page = getItem(position);
			page.setMenuVisibility(false);
			page.setUserVisibleHint(false);
			pages.set(position, page);
			transaction().add(container.getId(), page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (position < pages.size()) {
			pages.set(position, null);
		}
		transaction().remove((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment page = (Fragment) object;
		if (page != primary) {
			if (primary != null) {
				primary.setMenuVisibility(false);
				primary.setUserVisibleHint(false);
			}
			page.setMenuVisibility(true);
			page.setUserVisibleHint(true);
			primary = page;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			manager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}

// Stand-in written for this project. It replaces android.support.v13.app.FragmentStatePagerAdapter
// of the support-v13 library, which is not served. Like the real class it is a PagerAdapter whose
// pages are android.app.Fragments, added to the pager through the android.app.FragmentManager and
// removed when the pager lets go of them; unlike it, it saves no fragment state.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages are built by getItem when the pager needs them and removed when it destroys them. The
 * adds and removes of one pager update go into one transaction, committed in finishUpdate.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction = null;
	/** Live page fragments by position; null where the pager holds no page. */
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private Fragment primaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/** The fragment for the page at position; called only when that page has none. */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("The ViewPager of a FragmentStatePagerAdapter needs an id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < fragments.size() && fragments.get(position) != null)
			return fragments.get(position);

		Fragment fragment = getItem(position);
		while (fragments.size() <= position)
			fragments.add(null);
		fragments.set(position, fragment);
		// Only the primary page's menu items show.
		fragment.setMenuVisibility(false);

		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (position < fragments.size() && fragments.get(position) == fragment)
			fragments.set(position, null);
		if (fragment == primaryItem)
			primaryItem = null;

		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		transaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == primaryItem)
			return;
		if (primaryItem != null)
			primaryItem.setMenuVisibility(false);
		if (fragment != null)
			fragment.setMenuVisibility(true);
		primaryItem = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// The pager updates at any time, also after the activity saved its state.
			transaction.commitAllowingStateLoss();
			transaction = null;
			// Runs the adds now so the pages' views are in the pager before it lays them out.
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}

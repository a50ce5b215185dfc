/*
 * Serves a fixed two-page ViewPager whose pages are caller-supplied framework fragments: page 0 is
 * the help tab and page 1 the notification settings tab. instantiateItem queues fragment adds on
 * one shared transaction, and finishUpdate commits and runs it at the end of each pager update.
 * setPrimaryItem keeps menu visibility and the user-visible hint on the selected page only.
 */
package de.lorvenix.gba.component.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.lorvenix.R;
import de.lorvenix.gba.component.HelpFragment;

public class TabPagerAdapter extends PagerAdapter{
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * The open transaction shared by instantiateItem and finishUpdate; it is null whenever no adds
     * are pending.
     */
    private FragmentTransaction mCurTransaction = null;
    HelpFragment supportTab;
    NotificationSettings settingsTab;

    public TabPagerAdapter(Activity activity, HelpFragment supportTab, NotificationSettings settingsTab) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
        this.supportTab = supportTab;
        this.settingsTab = settingsTab;
    }


    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }

        // The tag combines container id and position, e.g. container id 7 at position 1 gives
        // "tab:71".
        final String name = "tab:"+container.getId()+position;

        Fragment item=getItem(position);

        mCurTransaction.add(container.getId(), item,name);

        // Pages after the first start hidden, so only page 0 shows its menu until setPrimaryItem
        // picks the current page.
        if (position>0){
            item.setMenuVisibility(false);
            item.setUserVisibleHint(false);
        }

        return item ;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The selected page gets its menu and user-visible hint back; the other page loses them.
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setMenuVisibility(i == position);
            getItem(i).setUserVisibleHint(i == position);
        }
    }


    /**
     * Returns the same fragment instance for a position on every call; any position other than 0
     * or 1 yields null.
     */
    private Fragment getItem(int position) {
        Fragment result = null;
        switch (position) {
            case 0:
                result = supportTab;
                break;
            case 1:
                result = settingsTab;
                break;
        }

        return result;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view matches its fragment when it is the fragment's root view, which exists once
        // finishUpdate has executed the add.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.helpsetting_support_label);
            case 1:
                return activity.getString(R.string.helpsetting_notification_label);
        }
        // Positions outside 0 and 1 have no title.
        return null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        if (mCurTransaction != null) {
            // The commit is allowed after state is saved, and executePendingTransactions runs it
            // at once so fragment views exist before the pager calls isViewFromObject.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            fragmentManager.executePendingTransactions();

        }
    }

}

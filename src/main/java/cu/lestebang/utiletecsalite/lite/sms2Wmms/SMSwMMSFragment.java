/*
 * Builds a screen of three swipeable tabs, each holding its own fragment. onCreateView inflates
 * the layout, fills a ViewPager through the nested Adapter, links the TabLayout to the pager, and
 * then swaps each tab's content for a custom TextView. The pager needs its adapter before the link
 * is made, because the tabs are created from its page titles. setupTabIcons must run after
 * setupWithViewPager, because it edits tabs that only exist once that link is made.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.PremiumSMS.Sms8888Fragment;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.utilSMS.UtilSmsFragment;
import cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS.wmmsFragment;

import java.util.ArrayList;
import java.util.List;

public class SMSwMMSFragment extends Fragment {

    private TabLayout tabLayout;


    /**
     * Pager adapter backed by two parallel lists; the order of addFragment calls sets each page's
     * position and title.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fragment and title are added together so both lists keep the same indexes.
         */
        void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sms2_webmms, container, false);

        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpagerSWM);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabsSWM);
        // Creates one tab for each page from getPageTitle, so it relies on the adapter set above.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        return view;
    }

    /**
     * Replaces the labels of tabs 0 to 2 with inflated TextViews; getTabAt returns null for a
     * missing index, so the pager must hold at least three pages.
     */
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabOne.setText(R.string.nav_gratis_sms);
        tabOne.setGravity(4);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabTwo.setText(R.string.nav_8888_sms);
        tabTwo.setGravity(4);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        // The custom view's text is what the tab shows, so this literal is shown instead of the
        // web_mms_fragment title on the third tab.
        tabThree.setText("Web MMS");
        tabThree.setGravity(4);
        tabLayout.getTabAt(2).setCustomView(tabThree);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Uses the child fragment manager because the pages live inside this fragment.
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(new UtilSmsFragment(), getString(R.string.nav_gratis_sms));
        adapter.addFragment(new Sms8888Fragment(), getString(R.string.nav_8888_sms));
        adapter.addFragment(new wmmsFragment(), getString(R.string.web_mms_fragment));
        viewPager.setAdapter(adapter);
    }
}

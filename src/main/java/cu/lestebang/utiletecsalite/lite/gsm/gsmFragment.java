/*
 * Hosts two child pages in a ViewPager with tabs: the signal-strength page first and the IMEI page
 * second. setupViewPager fills the adapter, the TabLayout is bound to the pager, and only then are
 * custom tab views set, since the tabs exist only after binding.
 */
package cu.lestebang.utiletecsalite.lite.gsm;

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
import cu.lestebang.utiletecsalite.lite.gsm.coberturaGSM.SignalStrengthFragment;
import cu.lestebang.utiletecsalite.lite.gsm.imei.imeiFragment;

import java.util.ArrayList;
import java.util.List;

public class gsmFragment extends Fragment {

    private TabLayout tabLayout;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gsm, container, false );

        setHasOptionsMenu(true);
        ViewPager viewPager = view.findViewById(R.id.viewpagerGSM);
        setupViewPager(viewPager);
        tabLayout = view.findViewById(R.id.tabsGSM);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        return view;
	}

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because these pages are nested inside this fragment.
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(new SignalStrengthFragment(), getString(R.string.nav_gratis_sms));
        adapter.addFragment(new imeiFragment(), getString(R.string.nav_imei));

        viewPager.setAdapter(adapter);
    }

    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabOne.setText(R.string.nav_cobertura);
        // Tab indexes 0 and 1 must match the order of addFragment calls; the custom view replaces
        // the default tab view, so its text is the label shown.
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabTwo.setText(R.string.nav_imei);
        tabLayout.getTabAt(1).setCustomView(tabTwo);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each refers to the same
     * page.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        Adapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Every fragment is created up front and appended with its title; the pager asks for them
         * by position through getItem.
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

}

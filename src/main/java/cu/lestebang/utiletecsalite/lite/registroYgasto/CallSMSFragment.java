/*
 * Shows a four-page swipeable screen of call, SMS, statistics and transfer tabs, each page a child
 * fragment. onCreateView inflates the layout, fills the pager through setupViewPager, links the
 * TabLayout to it, and only then calls setupTabIcons, because the tabs exist only after
 * setupWithViewPager has read the pages from the adapter. Each tab's text title is then covered by
 * an icon view.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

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
import cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.TabTransferenciaFragment1;

import java.util.ArrayList;
import java.util.List;

public class CallSMSFragment extends Fragment {

    /**
     * Kept as a field so setupTabIcons can reach the tabs created in onCreateView.
     */
    private TabLayout tabLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registro_gasto, container, false);

        setHasOptionsMenu(true);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpagerOF);
        // The adapter must be set before setupWithViewPager, which builds one tab per page from
        // it.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabsOF);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        return v;
    }

    /**
     * Assumes exactly four tabs exist, in the order added by setupViewPager, so getTabAt(i) for i
     * = 0..3 matches those pages. Each tab gets a fresh view from the same custom layout that
     * carries only a top icon. The content description supplies the label that screen readers
     * would otherwise take from the hidden title.
     */
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_ic_phone_24dp, 0, 0);
        tabOne.setContentDescription(getString(R.string.csmsfll));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_chat_white_24dp, 0, 0);
        tabTwo.setContentDescription(getString(R.string.hf_sms));
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_ic_equalizer_24dp, 0, 0);
        tabThree.setContentDescription(getString(R.string.spending));
        tabLayout.getTabAt(2).setCustomView(tabThree);

        TextView tabFour = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabFour.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_attach_money_white_24dp, 0, 0);
        tabFour.setContentDescription(getString(R.string.transfer_short));
        tabLayout.getTabAt(3).setCustomView(tabFour);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(new TabCallFragment1(), getString(R.string.csmsfll));
        adapter.addFragment(new TabSMSFragment1(), getString(R.string.csmsfm));
        adapter.addFragment(new TabEstadisticCallSMS(), getString(R.string.csmsfe));
        adapter.addFragment(new TabTransferenciaFragment1(), getString(R.string.tabtrasfer));
        viewPager.setAdapter(adapter);
    }

    /**
     * Holds pages in two parallel lists that addFragment appends to together, so index i of one
     * always matches index i of the other, and positions follow insertion order.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
        }

        void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in setupViewPager rather than building a new one on
            // each call.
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

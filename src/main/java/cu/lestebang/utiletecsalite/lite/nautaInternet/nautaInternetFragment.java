/*
 * Shows two tabs in a ViewPager: a nautaFragment page and a CorreoFragment page, each with its own
 * custom tab label. The adapter must be set before the TabLayout is bound, because
 * setupWithViewPager builds the tabs from the adapter's count and titles. setupTabIcons then
 * expects tabs 0 and 1 to exist.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet;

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
import cu.lestebang.utiletecsalite.lite.nautaInternet.correo.CorreoFragment;
import cu.lestebang.utiletecsalite.lite.nautaInternet.nauta.nautaFragment;

import java.util.ArrayList;
import java.util.List;

public class nautaInternetFragment extends Fragment {
    private TabLayout tabLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_nauta_internet, container,false);

        setHasOptionsMenu(true);

        ViewPager viewPager = root.findViewById(R.id.viewpagerNI);
        setupViewPager(viewPager);

        tabLayout = root.findViewById(R.id.tabsNI);
        tabLayout.setupWithViewPager(viewPager);

        setupTabIcons();

        return root;
    }


    /**
     * Replaces each tab's view with an inflated TextView; the indexes match the order in which
     * pages are added in setupViewPager.
     */
    private void setupTabIcons() {

        // Inflated with no parent because TabLayout attaches the view itself.
        TextView tabOne = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabOne.setText(R.string.nav_nauta);
        tabLayout.getTabAt(0).setCustomView(tabOne);


        TextView tabTwo = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab_cal_cost, null);
        tabTwo.setText(R.string.correo);
        tabLayout.getTabAt(1).setCustomView(tabTwo);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager nests the page fragments inside this fragment's lifecycle.
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(new nautaFragment(),getString(R.string.nav_nauta));
        adapter.addFragment(new CorreoFragment(),getString(R.string.correo));

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists, so index i gives both the page and its title; addFragment must
     * append to both together.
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
        public Fragment getItem(int i) {
            return mFragments.get(i);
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

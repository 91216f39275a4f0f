package com.drarilio;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The four account tabs (Plan, Info, Password, Email) over a pager of MyAccountPagerAdapter's
 * pages, in the adapter's order.
 */
public class MyAccountFragment extends BaseFragment {

    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    public MyAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        TabLayout tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
        tab_layout.addTab(tab_layout.newTab().setText("Plan"));
        tab_layout.addTab(tab_layout.newTab().setText("Info"));
        tab_layout.addTab(tab_layout.newTab().setText("Password"));
        tab_layout.addTab(tab_layout.newTab().setText("Email"));

        // The pages are child fragments, so they live and die with this fragment.
        ViewPager view_pager = (ViewPager) view.findViewById(R.id.view_pager);
        view_pager.setAdapter(new MyAccountPagerAdapter(getChildFragmentManager(), tab_layout.getTabCount()));
        // Swiping moves the tab indicator, and a tapped tab moves the pager.
        view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout));
        tab_layout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(view_pager));

        return view;
    }
}

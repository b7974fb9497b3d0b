/*
 * Shows the recordings as two swipeable pages under a toolbar, with a tab strip bound to the pager
 * so that tabs and pages stay in step. Each page is an ItemListFragment built from its position,
 * and only that position differs between the two pages.
 */
package com.garbetor.carblackbox;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * List of recordings under a toolbar: two tabs, each an ItemListFragment, place 0 with all
 * recordings and place 1 with the favourites. Row taps and the star are handled by the fragment.
 */
public class ListActivityToolbar extends AppCompatActivity
        implements ItemListFragment.OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that page yet, so each position's fragment is made once and then reused.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The first argument is 1 for both pages, so only the second argument, the
                // position, sets them apart.
                return ItemListFragment.newInstance(1, position);
            }

            @Override
            public int getCount() {
                // This count must agree with getPageTitle, which only tells position 0 apart from
                // every other position.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_all : R.string.tab_favorites);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    /**
     * The body is empty, so an item reported by either fragment causes no action in the activity.
     */
    @Override
    public void onListFragmentInteraction(VideoContent.VideoItem item) {
    }
}

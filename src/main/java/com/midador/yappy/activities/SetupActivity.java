/*
 * Hosts the settings screen: a toolbar with a back arrow, and a tabbed ViewPager of status,
 * messenger, sync and advanced pages, with the sync page left out when the tablet preference is
 * set. Before building the layout, onCreate sends a user with no stored token to IntroActivity and
 * reads two launch extras, one that is passed to the status page as its purchase flag and one that
 * switches the jabber mode preference off. Both pager adapters are inner classes that create each
 * fragment lazily and keep it in the activity's fields, which CallPurchase and onDestroy also use.
 */
package com.midador.yappy.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.services.ServiceManager;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.fragments.AdvancedFragment;
import com.midador.yappy.fragments.MessengerFragment;
import com.midador.yappy.fragments.StatusFragment;
import com.midador.yappy.fragments.SyncFragment;

public class SetupActivity extends FragmentActivity {
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    /**
     * Shared by both adapters: each page's fragment is created once, stored here and returned
     * again on later requests.
     */
    private StatusFragment statusFragment;
    private SyncFragment syncFragment;
    private AdvancedFragment advancedFragment;
    private MessengerFragment messengerFragment;
    private PagerSlidingTabStrip tabs;

    /**
     * Taken from the showPurchase extra and passed to StatusFragment.newInstance at the end of
     * onCreate.
     */
    private boolean showPurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no stored token, IntroActivity is started with CLEAR_TOP and NEW_TASK and this
        // activity is finished.
        if(PreferenceStorage.GetToken(this) == null){
            Intent i = new Intent(this, IntroActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }

        super.onCreate(savedInstanceState);

        // capture any special incoming messages
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            if(extras.containsKey("showPurchase"))
                showPurchase = extras.getBoolean("showPurchase");

            // Acts only when the jabber mode preference is currently on: it is saved as off, a
            // Synchronizer run is scheduled, and the activity finishes.
            if(extras.containsKey("turnOffEJ")){
                if(PreferenceStorage.GetJabberMode(this)) {
                    PreferenceStorage.SaveJabberMode(getApplicationContext(), false);
                    Synchronizer.ScheduleRun();
                    finish();
                }
            }
        }

        setContentView(R.layout.activity_status);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        toolbar.setNavigationIcon(R.drawable.ic_menu_back);
        // Navigation goes through onBackPressed so the fade transition defined there also applies
        // to the toolbar arrow.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // handle background and text colors for common theme coloring
        Resources.Theme currentTheme = getTheme();

        TypedValue primaryColorValue = new TypedValue();
        // With resolveRefs true, references are followed to the final value, and for a color
        // attribute data holds the packed ARGB color used as the tab strip background.
        currentTheme.resolveAttribute(R.attr.colorPrimary, primaryColorValue, true);
        int backgroundColor = primaryColorValue.data;

        TypedValue textColorValue = new TypedValue();
        currentTheme.resolveAttribute(android.R.attr.textColorPrimary, textColorValue, true);
        // The attribute is a colour state list under the app's theme; its colours are theme attributes,
        // so it is read through this activity's theme and its default colour is used.
        int textColor = ContextCompat.getColorStateList(this, textColorValue.resourceId).getDefaultColor();

        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);

        // The tablet adapter has three pages and no Sync page, so positions differ between the two
        // layouts.
        if(PreferenceStorage.GetIsTablet(this))
            adapter = new MyTabletPagerAdapter(getSupportFragmentManager());
        else
            adapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Keeps up to four pages on each side of the current one; with at most four pages in
        // total, every page's view stays in place once created, so switching tabs does not rebuild
        // them.
        pager.setOffscreenPageLimit(4);

        // Converts 2 dp to pixels for this screen's density; at a density of 3.0 the indicator is
        // 6 px tall.
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        tabs.setIndicatorColor(Color.parseColor("#FFFFFF"));
        tabs.setTextColor(textColor);
        tabs.setBackgroundColor(backgroundColor);
        // Fully transparent, so no divider or underline is drawn.
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setUnderlineColor(Color.TRANSPARENT);
        // Linked last, after the adapter is set and the colors applied, because the strip builds
        // its tabs from the pager's adapter and page titles.
        tabs.setViewPager(pager);

        // Stored here so that, when the pager first asks for page 0, the adapter finds the field
        // set and hands out this instance carrying the showPurchase flag instead of creating a
        // plain one.
        statusFragment = StatusFragment.newInstance(showPurchase);
    }

    @Override
    public void onStart(){
        super.onStart();

        // A new thread at background priority is started on every onStart so the service check
        // stays off the main thread; any exception is printed and otherwise dropped.
        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try {
                    ServiceManager.checkSynchronizationServices(getApplicationContext(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Replaces the default exit animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Brings the status page into view, scrolling the tab strip to its left end and selecting page
     * 0, then hands the request to that fragment. It relies on onCreate having set tabs, pager and
     * statusFragment.
     */
    public void CallPurchase(){
        tabs.fullScroll(View.FOCUS_LEFT);
        pager.setCurrentItem(0);
        statusFragment.CallPurchase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops this activity's references to the page fragments once it is destroyed.
        statusFragment = null;
        syncFragment = null;
        advancedFragment = null;
        messengerFragment = null;
    }

    /**
     * Phone layout with four pages; getCount takes the length of TITLES, so the pager only asks
     * for positions 0 to 3 and the final null return is not reached by the pager.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = { "Status", "Messenger", "Sync", "Advanced" };

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each branch creates its fragment only when the field is still null, so repeated
            // requests for a position return the same instance.
            if(position == 0){
                if(statusFragment == null)
                    statusFragment = new StatusFragment();
                return statusFragment;
            }
            else if(position == 1){
                if(messengerFragment == null)
                    messengerFragment = new MessengerFragment();
                return messengerFragment;
            }
            else if(position == 2){
                if(syncFragment == null)
                    syncFragment = new SyncFragment();
                return syncFragment;
            }
            else if(position == 3){
                if(advancedFragment == null)
                    advancedFragment = new AdvancedFragment();
                return advancedFragment;
            }

            return null;
        }
    }

    /**
     * Tablet layout: the same pages as the phone adapter without Sync, so position 2 is the
     * Advanced page here.
     */
    public class MyTabletPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = { "Status", "Messenger", "Advanced" };

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        public MyTabletPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0){
                if(statusFragment == null)
                    statusFragment = new StatusFragment();
                return statusFragment;
            }
            else if(position == 1){
                if(messengerFragment == null)
                    messengerFragment = new MessengerFragment();
                return messengerFragment;
            }
            else if(position == 2){
                if(advancedFragment == null)
                    advancedFragment = new AdvancedFragment();
                return advancedFragment;
            }

            return null;
        }
    }
}

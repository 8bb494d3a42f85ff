/*
 * Shows the list of conversations with swipe-to-refresh, a text search, a button that starts a new
 * conversation and a bar that reports connectivity. The fragment subscribes to MessengerFacade and
 * ConnectivityMonitor when its view is built and unsubscribes when the view is destroyed. Facade
 * callbacks that change the list or the spinner are posted to a main-looper handler before they
 * touch views. On tablets in landscape the list keeps one checked row, which is synced again with
 * the adapter's selected conversation on resume, after a refresh ends and whenever the adapter's
 * data changes.
 */
package com.midador.yappy.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.receivers.IConnectivityListener;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.AnimateableListviewFragment;
import com.shamanland.fab.ShowHideOnScroll;

public class Fragment_ConversationList extends AnimateableListviewFragment implements
        MessengerFacade.FacadeUpdateListener, IConnectivityListener {

    View layout;
    long savedAccount = -1;
    SwipeRefreshLayout refresh;
    ListView listview;
    /**
     * Bound to the main looper, so runnables posted from listener callbacks run on the UI thread.
     */
    Handler myHandler = new Handler(Looper.getMainLooper());
    Runnable hide;
    DataSetObserver selectionObserver;
    /**
     * Set once the staggered entry animation has run, so later layout passes on this fragment
     * instance do not replay it.
     */
    Boolean hasAnimated = false;
    /**
     * True while the search field is shown in place of the title.
     */
    Boolean isSearch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These registrations are undone in onDestroyView, which pairs each built view with one
        // subscription to each source.
        ConnectivityMonitor.Subscribe(this);
        MessengerFacade.Subscribe(this);

        layout = inflater.inflate(R.layout.fragment_yappy_conversationlist, container, false);
        final Toolbar toolbar = layout.findViewById(R.id.toolbar);
        toolbar.setTitle("Conversations");
        toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MessengerActivity) getActivity()).OpenDrawer(toolbar.getMeasuredHeight());
            }
        });

        final EditText searchText = layout.findViewById(R.id.search_field);
        final TextView title = layout.findViewById(R.id.action_bar_title);
        title.setText("Conversations");

        final ConversationAdapter adapter = ConversationAdapter.getInstance(new Handler());

        listview = layout.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        listview.setEmptyView(layout.findViewById(android.R.id.empty));

        // Unregistered in onDestroyView.
        selectionObserver = new DataSetObserver() {
            public void onChanged() {
                // isAttached is inherited; while it is false, data changes do not move the checked
                // row.
                if (isAttached)
                    ChangeConversation();
            }
        };
        adapter.registerDataSetObserver(selectionObserver);

        // Single-choice mode is what lets setItemChecked in SelectConversation highlight a row; on
        // phones and in portrait no row stays checked.
        if (PreferenceStorage.GetIsTablet(getActivity()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        else
            listview.setChoiceMode(ListView.CHOICE_MODE_NONE);

        View fab = layout.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MessengerActivity) getActivity()).NewConversation();
            }
        });

        // The floating button hides and shows as the list is touched and scrolled.
        listview.setOnTouchListener(new ShowHideOnScroll(fab));

        refresh = layout.findViewById(R.id.swipe_container);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {

                // The spinner is cleared when the facade calls RefreshConversation(false), or when
                // onResume finds IsConversationRefreshing false.
                refresh.setRefreshing(true);
                MessengerFacade.SetAndRefreshConversationList();
            }
        });

        AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is allowed only while the first row is the top visible one, so
                // a pull-down in the middle of the list scrolls it rather than refreshing.
                if (firstVisibleItem == 0) {
                    refresh.setEnabled(true);
                } else {
                    //Listview scrolled, disable swipe refresh
                    refresh.setEnabled(false);
                }
            }
        };

        // The scroll listener is passed to the inherited Setup together with the list, the speed
        // resource and the adapter, rather than being set on the list here.
        Setup(listview, getResources().getInteger(R.integer.conversation_animation_speed), false, ConversationAdapter.getInstance(), onScroll);

        listview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onGlobalLayout() {

                // This waits for the first layout that has rows, because the children and their
                // widths do not exist before then.
                if (!hasAnimated && listview.getChildCount() > 0) {
                    hasAnimated = true;
                    LinearInterpolator interpolator = new LinearInterpolator();

                    for (int i = 0; i < listview.getChildCount(); i++) {

                        View v = listview.getChildAt(i);

                        TranslateAnimation anim = new TranslateAnimation(-v.getWidth(), 0, 0, 0);
                        anim.setDuration(animationSpeed);
                        // Rows start one after another: with animationSpeed 500, row 0 starts at
                        // 200 ms, row 1 at 300 ms and row 2 at 400 ms, each sliding in from its
                        // own width to the left while its alpha rises from 0 to 1.
                        anim.setStartOffset((animationSpeed / 5) * i + 200);

                        v.startAnimation(anim);
                        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
                        alphaAnim.setDuration(animationSpeed);
                        alphaAnim.setStartOffset((animationSpeed / 5) * i + 200);

                        AnimationSet set = new AnimationSet(true);
                        set.setInterpolator(interpolator);
                        set.addAnimation(anim);
                        set.addAnimation(alphaAnim);

                        v.startAnimation(set);
                    }
                }
            }
        });

        final ImageButton SearchButton = layout.findViewById(R.id.btnSearch);
        SearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isSearch) {
                    searchText.setVisibility(View.VISIBLE);
                    title.setVisibility(View.INVISIBLE);
                    // Clearing the text fires the watcher below, so opening search also sets the
                    // filter to an empty string.
                    searchText.setText("");
                    SearchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                    searchText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    searchText.setVisibility(View.INVISIBLE);
                    title.setVisibility(View.VISIBLE);
                    SearchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));

                    // Closing search clears the filter with null; the field is hidden but keeps
                    // its text.
                    adapter.SetSearch(null);
                }
                isSearch = !isSearch;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                adapter.SetSearch(editable.toString());
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row id, not its position, picks the conversation in the adapter before the
                // activity opens it.
                ConversationAdapter.getInstance().SetSelectedItem(id);

                ((MessengerActivity) getActivity()).OpenConversation();

                // Clicking the button while search is on runs its close branch, which restores the
                // title and clears the filter.
                if (isSearch)
                    SearchButton.performClick();
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the facade's flag, so a refresh that is still running when the fragment resumes
        // keeps its spinner.
        refresh.setRefreshing(MessengerFacade.IsConversationRefreshing);
        UpdateConnectionStatus(ConnectivityMonitor.isConnected);
        Animate();

        SelectConversation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Without these removals, the facade and the monitor would keep calling into a destroyed
        // view.
        MessengerFacade.UnSubscribe(this);
        ConnectivityMonitor.UnSubscribe(this);
        listview.getAdapter().unregisterDataSetObserver(selectionObserver);
        DetachAnimations();
        // The hide task holds this view's bar; the next view makes its own.
        hide = null;
    }

    @Override
    public void ConnectivityChanged(Boolean isConnected) {

        UpdateConnectionStatus(isConnected);
    }

    public void UpdateConnectionStatus(Boolean isConnected) {

        final RelativeLayout bar = layout.findViewById(R.id.ConnectionNotification);
        final TextView barText = layout.findViewById(R.id.ConnectionText);

        if (!isConnected) {
            bar.setVisibility(View.VISIBLE);
            // 30 dp converted to pixels for this screen, for example 60 px at a density of 2.0.
            bar.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
            bar.setBackgroundColor(Color.parseColor("#F44336"));
            barText.setText("No Internet Connection");
            // Cancels any pending hide, so a drop that follows soon after a reconnect keeps the
            // offline bar visible.
            if (hide != null)
                myHandler.removeCallbacks(hide);
        } else {
            // The connected message appears only over a visible offline bar; a connected callback
            // while the bar is hidden changes nothing.
            if (bar.getVisibility() == View.VISIBLE) {
                bar.setBackgroundColor(Color.parseColor("#2196F3"));
                barText.setText("Connected");
                // One instance is reused for this view, so removeCallbacks can cancel it by
                // identity.
                if (hide == null) {
                    hide = new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    };
                }

                // For example, offline at 0 s and back online at 5 s: the bar shows the connected
                // message until about 7 s and is then gone.
                myHandler.postDelayed(hide, 2000);
            }
        }
    }

    @Override
    public void RefreshConversation(final Boolean IsRefreshing) {
        // The post is skipped if the view was never built.
        if (refresh != null)
            //This not happening on UI thread
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(IsRefreshing);
                    // When a refresh ends the list may hold new rows, so the checked row is set
                    // again.
                    if (!IsRefreshing)
                        SelectConversation();
                }
            });
    }

    @Override
    public void ChangeConversation() {
        // Posted to the main looper because this also runs as a facade callback, and
        // SelectConversation touches the list view.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                SelectConversation();
            }
        });
    }

    private void SelectConversation() {
        // Uses the application context, so the check does not depend on the fragment still having
        // an activity.
        if (PreferenceStorage.GetIsTablet(EJApp.getAppContext()) && EJApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In CHOICE_MODE_SINGLE, checking the adapter's selected index also unchecks the row
            // checked before.
            int i = ConversationAdapter.getInstance().GetSelectedConversationIndex();
            listview.setItemChecked(i, true);
        }
    }

    /**
     * This list needs no action for the facade's account and message callbacks.
     */
    @Override
    public void RefreshAccount(Boolean value) {

    }

    @Override
    public void RefreshMessages(Boolean value) {

    }
}

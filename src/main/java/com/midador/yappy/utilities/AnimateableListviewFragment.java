package com.midador.yappy.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;

/**
 * Fragment with a ListView whose rows glide to their new places when the data changes. Before a
 * change the subclass calls SaveState to record where each row (by item id) is; while
 * shouldAnimate is true the next change animates every moved row from its recorded place and
 * fades in new rows. A bottom-anchored list (a conversation) follows its last row while the user
 * has not scrolled away from it.
 */
public abstract class AnimateableListviewFragment extends Fragment {

    protected boolean shouldAnimate = false;
    /** The list sticks to its last row (set when the user scrolls back to the bottom). */
    protected boolean isBottomAnchored = false;
    /** The next data change is a fresh load: it jumps to place instead of animating. */
    protected boolean justCreated = true;
    /** The user is scrolling or flinging the list. */
    protected boolean isScrolling = false;
    protected boolean isAttached = false;
    /** The list's height at the last layout pass. */
    protected int lastListViewHeight = 0;
    protected int animationSpeed = 300;
    protected Handler myHandler = new Handler(Looper.getMainLooper());

    private ListView animatedList;
    private ListAdapter animatedAdapter;
    private boolean anchorBottom;
    private boolean observing = false;
    private final HashMap<Long, Integer> savedTops = new HashMap<Long, Integer>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            DataChanged();
        }

        @Override
        public void onInvalidated() {
            DataChanged();
        }
    };

    private final ViewTreeObserver.OnPreDrawListener animateOnDraw = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (animatedList != null) {
                animatedList.getViewTreeObserver().removeOnPreDrawListener(this);
                RunAnimations();
            }
            return true;
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (animatedList != null) {
                lastListViewHeight = animatedList.getHeight();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    /**
     * Hooks the list: animation speed, bottom anchoring, the adapter to watch and the caller's own
     * scroll listener, which is still called for every scroll event.
     */
    protected void Setup(final ListView listView, int animationSpeed, boolean anchorBottom, ListAdapter adapter,
                         final AbsListView.OnScrollListener scrollListener) {
        DetachAnimations();
        this.animatedList = listView;
        this.animatedAdapter = adapter;
        this.animationSpeed = animationSpeed;
        this.anchorBottom = anchorBottom;
        this.justCreated = true;

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isScrolling = scrollState != SCROLL_STATE_IDLE;
                UpdateAnchor(view);
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the user's own scrolling moves the anchor; data changes do not.
                if (isScrolling) {
                    UpdateAnchor(view);
                }
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        Animate();
    }

    /**
     * Records the current place of every visible row, by item id. With append false the earlier
     * record is dropped first.
     */
    protected void SaveState(boolean append) {
        if (!append) {
            savedTops.clear();
        }
        if (animatedList == null || animatedAdapter == null) {
            return;
        }
        int first = animatedList.getFirstVisiblePosition();
        for (int i = 0; i < animatedList.getChildCount(); i++) {
            int position = first + i;
            if (position >= animatedAdapter.getCount()) {
                break;
            }
            savedTops.put(animatedAdapter.getItemId(position), animatedList.getChildAt(i).getTop());
        }
    }

    /**
     * Scrolls to the last row when the list is bottom-anchored.
     */
    protected void resetScroll() {
        if (animatedList == null || animatedAdapter == null || !anchorBottom || !isBottomAnchored) {
            return;
        }
        final ListView list = animatedList;
        list.post(new Runnable() {
            @Override
            public void run() {
                if (animatedAdapter != null && animatedAdapter.getCount() > 0) {
                    list.setSelection(animatedAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * (Re)attaches the data watcher, and plays a pending animation if rows were recorded.
     */
    protected void Animate() {
        if (animatedList == null || animatedAdapter == null) {
            return;
        }
        if (!observing) {
            animatedAdapter.registerDataSetObserver(dataObserver);
            observing = true;
        }
        if (shouldAnimate && !savedTops.isEmpty()) {
            ScheduleAnimation();
        }
    }

    /**
     * Forgets the recorded rows and stops running row animations, e.g. when the list shows other
     * data.
     */
    protected void ClearOld() {
        savedTops.clear();
        if (animatedList != null) {
            for (int i = 0; i < animatedList.getChildCount(); i++) {
                animatedList.getChildAt(i).clearAnimation();
            }
        }
    }

    /**
     * Detaches from the adapter and the list, e.g. when the view is destroyed.
     */
    protected void DetachAnimations() {
        if (animatedAdapter != null && observing) {
            animatedAdapter.unregisterDataSetObserver(dataObserver);
        }
        observing = false;
        if (animatedList != null) {
            ClearOld();
            ViewTreeObserver vto = animatedList.getViewTreeObserver();
            vto.removeOnPreDrawListener(animateOnDraw);
            vto.removeOnGlobalLayoutListener(layoutListener);
        }
        savedTops.clear();
    }

    private void UpdateAnchor(AbsListView view) {
        if (!anchorBottom) {
            return;
        }
        int count = view.getCount();
        if (count == 0) {
            isBottomAnchored = true;
            return;
        }
        int lastVisible = view.getLastVisiblePosition();
        View lastChild = view.getChildAt(view.getChildCount() - 1);
        isBottomAnchored = lastVisible >= count - 1
                && (lastChild == null || lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom());
    }

    private void DataChanged() {
        if (animatedList == null) {
            return;
        }
        if (justCreated) {
            // A fresh load jumps into place.
            if (animatedAdapter.getCount() > 0) {
                justCreated = false;
            }
            savedTops.clear();
        } else if (shouldAnimate && !savedTops.isEmpty()) {
            ScheduleAnimation();
        }
        if (anchorBottom && isBottomAnchored) {
            resetScroll();
        }
    }

    private void ScheduleAnimation() {
        ViewTreeObserver vto = animatedList.getViewTreeObserver();
        vto.removeOnPreDrawListener(animateOnDraw);
        vto.addOnPreDrawListener(animateOnDraw);
    }

    /**
     * Runs just before the next frame, after the list has laid out the changed data.
     */
    private void RunAnimations() {
        if (animatedList == null || animatedAdapter == null) {
            return;
        }
        int first = animatedList.getFirstVisiblePosition();
        for (int i = 0; i < animatedList.getChildCount(); i++) {
            int position = first + i;
            if (position >= animatedAdapter.getCount()) {
                break;
            }
            View child = animatedList.getChildAt(i);
            Integer oldTop = savedTops.get(animatedAdapter.getItemId(position));
            Animation anim;
            if (oldTop == null) {
                anim = new AlphaAnimation(0f, 1f);
            } else if (oldTop != child.getTop()) {
                anim = new TranslateAnimation(0, 0, oldTop - child.getTop(), 0);
            } else {
                continue;
            }
            anim.setDuration(animationSpeed);
            child.startAnimation(anim);
        }
    }
}

/*
 * Wraps the first child, a scrolling view, so that pulling it past a threshold starts a refresh or
 * a load-more. onInterceptTouchEvent records where the finger went down and takes over the gesture
 * once pullDirection sees a pull beyond the touch slop. onTouchEvent then shows the progress bar
 * at the top or bottom and calls the listener once the pull exceeds mTrigger. The mRefreshing and
 * mLoadingMore flags block new pulls until finishRefresh or finishRefreshLoadMore clears them and
 * hides the bar.
 */
package com.britelix.view.MaterialRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Wraps one scrolling child: a pull down at its top refreshes, a pull up at its end loads more. */
public class MaterialRefreshLayout extends FrameLayout {
    private MaterialRefreshListener mListener;
    /**
     * Pull-up is ignored unless setLoadMore(true) has been called.
     */
    private boolean mLoadMore = false;
    /**
     * The two busy flags make pullDirection return 0, so each gesture fires at most once and no
     * pull starts while work is pending.
     */
    private boolean mRefreshing = false;
    private boolean mLoadingMore = false;
    private final ProgressBar mProgress;
    /**
     * The trigger distance is 64 dp in pixels, so at density 2.0 the finger must travel more than
     * 128 px.
     */
    private final float mTrigger;
    private final int mTouchSlop;
    /**
     * Y of the last ACTION_DOWN, written by both touch handlers and read to compute dy.
     */
    private float mDownY;

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrigger = 64 * getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The bar is added after inflation so the inflated content stays at index 0, which
        // pullDirection reads; with no inflated child the bar itself is child 0 and no pull is
        // ever detected.
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setMaterialRefreshListener(MaterialRefreshListener l) {
        mListener = l;
    }

    /** The progress always shows over the list, so there is nothing to switch. */
    public void setIsOverLay(boolean b) {
    }

    public void setLoadMore(boolean b) {
        mLoadMore = b;
    }

    public void finishRefresh() {
        // The guard makes extra calls no-ops, so the listener hears onFinishRefresh once per
        // refresh.
        if (mRefreshing) {
            mRefreshing = false;
            mProgress.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onFinishRefresh();
            }
        }
    }

    public void finishRefreshLoadMore() {
        if (mLoadingMore) {
            mLoadingMore = false;
            mProgress.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onFinishRefreshLoadMore();
            }
        }
    }

    /** -1 for a pull down at the top, 1 for a pull up at the end (with load-more on), else 0. */
    private int pullDirection(float dy) {
        View child = getChildAt(0);
        if (child == null || child == mProgress || mRefreshing || mLoadingMore) {
            return 0;
        }
        // A positive dy means the finger moved down, and canScrollVertically(-1) being false means
        // the child is already at its top.
        if (dy > mTouchSlop && !child.canScrollVertically(-1)) {
            return -1;
        }
        if (dy < -mTouchSlop && mLoadMore && !child.canScrollVertically(1)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            return false;
        }
        // Returning true on a qualifying move takes the rest of the gesture away from the child
        // and routes it to onTouchEvent.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && pullDirection(ev.getY() - mDownY) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            // Claiming ACTION_DOWN keeps later events coming here when no child consumed the
            // touch.
            return true;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            float dy = ev.getY() - mDownY;
            int dir = pullDirection(dy);
            // At density 2.0, a pull of dy = 150 at the top triggers a refresh, while dy = 100
            // does nothing yet; ACTION_UP is checked too, so a final point past the trigger still
            // counts.
            if (dir != 0 && Math.abs(dy) > mTrigger && mListener != null) {
                LayoutParams lp = (LayoutParams) mProgress.getLayoutParams();
                lp.gravity = Gravity.CENTER_HORIZONTAL | (dir < 0 ? Gravity.TOP : Gravity.BOTTOM);
                mProgress.setLayoutParams(lp);
                mProgress.setVisibility(View.VISIBLE);
                if (dir < 0) {
                    mRefreshing = true;
                    mListener.onRefresh(this);
                } else {
                    mLoadingMore = true;
                    mListener.onRefreshLoadMore(this);
                }
            }
            return true;
        default:
            return true;
        }
    }
}

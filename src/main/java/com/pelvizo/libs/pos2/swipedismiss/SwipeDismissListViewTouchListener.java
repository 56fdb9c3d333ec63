/*
 * Touch handling keeps one gesture's state in fields. ACTION_DOWN picks the row and starts a
 * velocity tracker, ACTION_MOVE turns the gesture into a swipe and drags the row, and ACTION_UP or
 * ACTION_CANCEL settles it and calls reset(). A dismissed row first slides out, and then
 * performDismiss shrinks its height, while a counter of running dismissals decides when the batch
 * in pendingDismisses is reported. A null velocityTracker marks that no gesture is being followed,
 * so MOVE, UP and CANCEL ignore events until the next accepted DOWN.
 */
package com.pelvizo.libs.pos2.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipes rows of a ListView away: a row dragged sideways past half the list's width, or flung
 * sideways, slides out and folds up, and then onDismiss gets its position. Rows swiped while
 * others still fold up are reported together, in descending order, so they can be removed one by
 * one from the end. A row dropped earlier slides back. Set it as the list's touch listener and
 * makeScrollListener() as its scroll listener, which stops swiping while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Distance in pixels a finger must travel sideways before the gesture counts as a swipe.
     */
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationTime;

    private ListView listView;
    private DismissCallbacks callbacks;
    /**
     * Starts below 2 so that onTouch reads the list's width on the first touch, and again on later
     * touches while the list still reports 0 or 1.
     */
    private int viewWidth = 1;

    private List<PendingDismiss> pendingDismisses = new ArrayList<>();
    /**
     * Rows that have slid out and whose fold has not ended yet; onDismiss waits until this falls
     * back to 0.
     */
    private int dismissAnimationRefCount = 0;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    /**
     * True while the list scrolls under the finger; the listener from makeScrollListener sets it.
     */
    private boolean paused;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Flings are judged in pixels per second, as computeCurrentVelocity(1000) reports them at
        // ACTION_UP.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; the idle and fling states clear it.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Example: a list 1080 pixels wide needs a drag of more than 540 to dismiss, and the row
        // is fully transparent at 540.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false here and at the end of this case leaves the down event to the
                // list, so it can still scroll or click the row.
                if (paused) {
                    return false;
                }
                // The row under the finger.
                Rect rect = new Rect();
                int x = (int) event.getX();
                int y = (int) event.getY();
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }
                if (downView != null) {
                    downX = event.getX();
                    downY = event.getY();
                    downPosition = listView.getPositionForView(downView);
                    // Rows the callbacks refuse get no tracker, so the rest of the gesture is
                    // ignored.
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                // The fling check needs a horizontal speed between minFlingVelocity and
                // maxFlingVelocity that is also above the vertical speed.
                boolean dismiss = false;
                boolean dismissRight = false;
                // viewWidth / 2 is integer division: for a list 1081 pixels wide the threshold is
                // 540.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling dismisses only when it goes the way the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The row leaves toward the fling, which the line above has already matched to
                    // the drag direction.
                    dismissRight = velocityX > 0;
                }
                // If the row had no valid adapter position, the swipe falls to the branch below
                // and slides back.
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Copies are needed because reset() below clears downView and downPosition
                    // before the animation ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    // The row is counted when its slide-out starts, so rows swiped during another
                    // row's fold join the same batch.
                    ++dismissAnimationRefCount;
                    downView.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // Example with a slop of 16: a move of 40 sideways and 15 down starts a swipe, but
                // 40 sideways and 25 down does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list sees the gesture end here, so it neither scrolls nor clicks the row.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Alpha falls linearly from 1 at the start to 0 at half the width: a drag of
                    // 270 on a 1080-pixel list gives 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends the gesture and returns the tracker to its pool; the null tracker then tells onTouch
     * that no gesture is in progress.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * One row whose fold has started, remembered until the batch it belongs to is reported.
     */
    class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Descending: the highest position first.
            return other.position - position;
        }
    }

    /**
     * Folds the row up; when the last row being dismissed has folded, reports all of them and
     * gives the row views back their look for reuse.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --dismissAnimationRefCount;
                // Example: rows at 2 and 5 swiped in quick succession raise the counter to 2; the
                // first fold's end leaves 1 and reports nothing, and the second reports [5, 2].
                if (dismissAnimationRefCount == 0) {
                    Collections.sort(pendingDismisses);
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = 0; i < pendingDismisses.size(); i++) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callbacks.onDismiss(listView, dismissPositions);

                    // Restoring translation, alpha and height comes after onDismiss, so the reused
                    // row views look normal for whatever rows the list binds them to next.
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                        params.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(params);
                    }
                    pendingDismisses.clear();
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Each row is added before its fold can end, so when the counter reaches 0 every counted
        // row is in the list.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}

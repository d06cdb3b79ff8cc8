/*
 * Sets a grid's column count from the measured width of the RecyclerView it is attached to. On
 * attach it keeps a weak reference to that view and applies computeSpanCount, always starting from
 * the count given at construction. If the view has no width yet, a one-shot global layout listener
 * runs the same computation once layout has happened. Detaching clears the reference, so any later
 * computation falls back to the construction count.
 */
package com.brivoro.AnimeRingtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirror of the count most recently applied through setSpanCount; nothing else writes it.
     */
    protected int spanCount;
    /**
     * Weak so that a detached RecyclerView is not kept alive by its layout manager; it starts
     * empty, so computeSpanCount returns the default before the first attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Fixed construction count; each computation searches upward from it.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Returns defaultSpanCount when there is no view, when the view has zero width, or when
     * adaptive columns are off. Otherwise it tries counts from the default up to default + 8 and
     * keeps the one whose column width is nearest deviceWidth / default. For example, with default
     * 2, viewWidth 1200 and deviceWidth 720, the target is 360: a count of 2 gives 600 (diff 240),
     * 3 gives 400 (diff 40, best) and 4 gives 300 (diff 60, a rise), so the loop stops and returns
     * 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view = this.recyclerViewRef.get();
        if (view == null) {
            return defaultSpanCount;
        }
        if (view.getWidth() == 0) {
            // A listener is added on every zero-width call; each one removes itself on its first
            // callback.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return defaultSpanCount;
        }
        Context viewContext = view.getContext();
        if (ScreenUtils.useAdaptiveColumns(viewContext)) {
            int viewWidth = view.getWidth();
            int deviceWidth = ScreenUtils.getReferenceWidth(viewContext);
            int bestSpanCount = defaultSpanCount;
            int bestSpanCountDiff = Integer.MAX_VALUE;
            int prevSpanCountDiff = Integer.MAX_VALUE;
            // Pick the span count whose column width comes closest to the reference column width
            for (int spanCountTry = defaultSpanCount; spanCountTry < defaultSpanCount + 9; spanCountTry++) {
                int columnWidth = viewWidth / spanCountTry;
                // Integer division by the construction count, so that count must be at least 1.
                int spanCountDiff = Math.abs(columnWidth - deviceWidth / defaultSpanCount);
                if (spanCountDiff < bestSpanCountDiff) {
                    bestSpanCount = spanCountTry;
                    bestSpanCountDiff = spanCountDiff;
                } else if (spanCountDiff > prevSpanCountDiff) {
                    // The difference grew since the last try, and narrower columns only move
                    // further from the target, so further tries are skipped.
                    break;
                }
                prevSpanCountDiff = spanCountDiff;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The count given at construction is the starting default, not a count widened by an
        // earlier attach, so the loop only tries that count or higher.
        setSpanCount(computeSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With the reference cleared, computeSpanCount returns the default until the next attach.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This mirrors the applied count.
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that reapplies the computed count after the view's first layout has given
     * it a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older, differently named removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.defaultSpanCount));
        }
    }
}

/*
 * A grid layout manager that, when attached, picks a span count fitting the RecyclerView's width
 * to the column width from DisplaySettings, if auto columns are enabled. When the view has not
 * been measured yet, a one-shot global layout listener repeats the calculation after layout. The
 * view is held weakly and cleared on detach, so the manager does not keep a detached view alive.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The base span count given to the constructor. Every recalculation starts from this value, so
     * repeated attaches do not compound the change.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    /**
     * Tries spanCount up to spanCount + 8 columns and keeps the one whose width is closest to the
     * ideal width, stopping once the gap grows. Equal gaps keep the earlier, smaller count. For
     * example, with width 1080, spanCount 2 and a column width of 600, the ideal is 300: 2 columns
     * gives a gap of 240, 3 gives 60, 4 gives 30 and 5 gives 84, so the result is 4. spanCount
     * must be positive because it is a divisor.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return spanCount;
        } else if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return spanCount;
        } else {
            Context context = rv.getContext();
            if (DisplaySettings.isAutoColumnsEnabled(context)) {
                // pick the column count whose width comes closest to the configured column width
                int newSpanCount = spanCount;
                int previousDelta = Integer.MAX_VALUE;
                int containerWidth = rv.getWidth();
                int idealColumnWidth = DisplaySettings.getColumnWidth(context) / spanCount;
                for (int i = 0; i < 9; ++i) {
                    int columns = spanCount + i;
                    int delta = Math.abs(containerWidth / columns - idealColumnWidth);
                    if (delta < previousDelta) {
                        newSpanCount = columns;
                        previousDelta = delta;
                    } else if (delta > previousDelta) {
                        break;
                    }
                }
                return newSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs only once. The removal call differs by
            // API level because removeOnGlobalLayoutListener exists only from Jelly Bean onward.
            boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            if (isNewApi) {
                obs.removeOnGlobalLayoutListener(this);
            } else {
                obs.removeGlobalOnLayoutListener(this);
            }
            // Applies the result to whichever grid manager the view currently holds.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}

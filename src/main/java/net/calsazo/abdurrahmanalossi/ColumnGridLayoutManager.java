package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Displays columns of items and adjusts the span count so that the column width
 * comes as close as possible to an ideal column width.
 * Span counts from the initial span count upwards are tried, and the search stops
 * as soon as the difference to the ideal width grows again.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int currentSpanCount;
  private final int initialSpanCount;

  /**
   * The weak reference keeps the manager from holding the view alive. It is emptied on detach, so
   * calculateSpanCount then returns its input unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) { super(context, spanCount); initialSpanCount = spanCount; }

  /*
   *   Calculates the span count from the initial span count to obtain 'ideal' columns.
   */
  protected final int calculateSpanCount(int initialSpanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    // Note: at this stage the object may have been garbage-collected
    if (recyclerView == null)
      return initialSpanCount;
    // Note: while the width is still 0 we need to wait until the layout has been drawn
    if (recyclerView.getWidth() == 0) {
      // Once the first layout gives the view a width, the listener recomputes the span count and
      // then removes itself.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
      return initialSpanCount;
    }
    int actualSpanCount = initialSpanCount;
    Context context = recyclerView.getContext();
    if (ThemeUtils.hasAdaptiveColumns(context)) {
      // Gets the ideal column width
      int screenWidth = recyclerView.getWidth(), columnWidth = 0;
      // With a reference width of 1200 and an initial count of 3, the ideal width is 400. On a
      // 1700-wide view: 3 gives 566 (diff 166), 4 gives 425 (diff 25), 5 gives 340 (diff 85), then
      // the search stops and the result is 4.
      int idealColumnWidth = ThemeUtils.getReferenceWidth(context) / initialSpanCount;
      // Initialize the differences with an arbitrarily large value
      int smallestDiff = Integer.MAX_VALUE, previousDiff = Integer.MAX_VALUE;
      // Begin the search for the optimum
      for (int j = 0; j < 9; j++) {
        // Offset the span count increasing it from the initial span count
        int sc = initialSpanCount + j;
        // Gets the column width for this span count
        columnWidth = screenWidth / sc;
        // Calculates the difference between the ideal and what is available
        int diff = Math.abs(columnWidth - idealColumnWidth);
        if (diff < smallestDiff) {
          smallestDiff = diff;
          actualSpanCount = sc;
        }
        else
          if (diff > previousDiff)
            // The difference grows again: solution found
            break;
        previousDiff = diff;
      }
    }
    else
      recyclerView.getWidth();
    return actualSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    // The count given at construction is both the starting point of the search and the divisor for
    // the ideal width, so attaching again gives the same count.
    setSpanCount(calculateSpanCount(initialSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The count applied last.
    currentSpanCount = spanCount;
  }

  protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(initialSpanCount));
    }
  }
}

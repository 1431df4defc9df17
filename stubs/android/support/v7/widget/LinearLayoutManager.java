// Stand-in for the support library class android.support.v7.widget.LinearLayoutManager, for the
// vertical ListView that stands in for RecyclerView: it reads and sets that list's scroll position.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * The adapter position of the first row that lies wholly inside the list's padded area, or -1
     * (RecyclerView.NO_POSITION) when there is none or no list.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list == null) {
            return -1;
        }
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** Puts the row at the given adapter position at the top of the list. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}

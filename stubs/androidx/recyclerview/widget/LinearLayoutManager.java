// Stand-in for androidx.recyclerview's LinearLayoutManager (an AAR): the visible positions of the
// RecyclerView stand-in's vertical list, from its laid-out children.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The first child that shows at least in part, or -1. */
    public int findFirstVisibleItemPosition() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getBottom() > 0 && child.getTop() < recyclerView.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    /** The last child that shows whole, or -1. */
    public int findLastCompletelyVisibleItemPosition() {
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                return i;
            }
        }
        return -1;
    }
}

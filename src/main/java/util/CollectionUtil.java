package util;

import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Collection helpers of the SDK. */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /** The iterable's size when it is a collection, else the default. */
    public static int sizeOrDefault(Iterable<?> iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : defaultSize;
    }

    /** A read-only copy of the collection. */
    public static <T> List<T> toList(Collection<T> collection) {
        return Collections.unmodifiableList(new ArrayList<>(collection));
    }

    /** A read-only list of the array's elements. */
    public static <T> List<T> toList(T[] array) {
        return Collections.unmodifiableList(Arrays.asList(array.clone()));
    }

    /** The view group's children in order; none for no group. */
    public static List<View> childViews(ViewGroup viewGroup) {
        List<View> views = new ArrayList<>();
        for (int i = 0; viewGroup != null && i < viewGroup.getChildCount(); i++) {
            views.add(viewGroup.getChildAt(i));
        }
        return views;
    }
}

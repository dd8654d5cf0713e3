package com.uservoice.uservoicesdk.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CollectionUtils {

    /**
     * Drops later equal elements; the first of each keeps its place.
     */
    public static <T> List<T> removeDuplicateWithOrder(List<T> list) {
        return new ArrayList<T>(new LinkedHashSet<T>(list));
    }
}

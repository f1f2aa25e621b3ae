package com.caltanix.sdk.payment;

import java.util.Iterator;
import java.util.List;

public class ListUtils {

    private ListUtils() {

    }

    /**
     * Removes null and blank entries in place; a null list is left as it is.
     */
    public static void removeEmptyStrings(List<String> list) {
        if (list == null) {
            return;
        }
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            String value = it.next();
            if (value == null || value.trim().isEmpty()) {
                it.remove();
            }
        }
    }
}

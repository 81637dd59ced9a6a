/*
 * Orders file entries by last modified time, ascending or descending, with an anonymous comparator
 * over the entries' long timestamps.
 */
package com.zoho.datasources.schema;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ZDFileCatalogUtil {

    public static List<ZDFileProperty> getSortedZDFileProperties(List<ZDFileProperty> zdFileProperties, boolean sortDesc) {

        Comparator<ZDFileProperty> sortByTime = new Comparator<ZDFileProperty>() {
            @Override
            public int compare(ZDFileProperty o1, ZDFileProperty o2) {
                // Swapping the operands reverses the comparison, so sortDesc puts the newest entry
                // first.
                if (sortDesc) {
                    ZDFileProperty temp = o1;
                    o1 = o2;
                    o2 = temp;
                }
                return Long.compare(o1.getLastModifiedTime(), o2.getLastModifiedTime());
            }
        };

        // Sorts the given list in place and returns that same list, so it must be mutable.
        Collections.sort(zdFileProperties, sortByTime);

        return zdFileProperties;
    }

}

/*
 * Static slots shared process-wide: a visit-added flag and one visit record.
 */
package com.torrirex.Holder;

import com.torrirex.model.VisitDetailResponse;

public class VisitHolder {
    public static boolean isNewVisitAdded=false;
    /**
     * Static reference to a single visit record; it stays null until something assigns it.
     */
    public static VisitDetailResponse.LeadData visit;
}

/*
 * Each reading is the count since its matching reset, taken as the difference between the current
 * MediaStats total and the mark stored at reset. If totalCount was 500 at reset and is 650 now,
 * getReceivedCount returns 150.
 */
package com.elvalio.itelmobiledialer.media;

/** Turns MediaStats into the frames received and missed since each quality reading was reset. */
public final class QualityMonitor {
    private static int receivedMark;
    private static int missingMark;

    public static int getReceivedCount() {
        return MediaStats.totalCount - receivedMark;
    }

    public static int getMissingCount() {
        return MediaStats.lostCount - missingMark;
    }

    public static void resetReceivedCount() {
        receivedMark = MediaStats.totalCount;
    }

    public static void resetMissingCount() {
        missingMark = MediaStats.lostCount;
    }
}

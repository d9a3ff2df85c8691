/*
 * Tracks frame loss from the sequence numbers that PlaybackThread passes in; QualityMonitor reads
 * the totals.
 */
package com.elvalio.itelmobiledialer.media;

/** Counts the call's audio frames received and lost, from the sequence numbers they carry. */
public final class MediaStats {
    public static int totalCount;
    static int lostCount;
    private static int lastSeq;

    static void reset() {
        totalCount = 0;
        lostCount = 0;
    }

    /** A gap in the 16-bit sequence counts as lost frames; a late frame (behind the last) counts as nothing. */
    static void received(int seq) {
        // The gap is the number of frames skipped, modulo 65536. With lastSeq 10 and seq 13 the
        // gap is 2. With lastSeq 65535 and seq 0 it is 0. A late seq of 9 gives 65534, which is at
        // least 0x8000, so it is ignored and lastSeq stays.
        int gap = (seq - lastSeq - 1) & 0xFFFF;
        // The first frame has no predecessor, so it never counts as a loss.
        if (totalCount == 0) {
            gap = 0;
        }
        if (gap < 0x8000) {
            lostCount += gap;
            lastSeq = seq;
        }
        totalCount++;
    }
}

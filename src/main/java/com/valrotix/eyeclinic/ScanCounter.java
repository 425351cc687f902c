package com.valrotix.eyeclinic;

import java.util.ArrayDeque;
import java.util.regex.Pattern;

/**
 * The counting decision for the auto-scan dial.
 *
 * A reading counts after SHARE of the last {@value #WINDOW} kept frames agree.
 * Re-arm requires the label to clearly leave the view: several consecutive
 * label-free frames plus a real time gap — glare or one noisy read must never
 * re-arm a finished dial by accident.
 */
final class ScanCounter {

    static final int WINDOW = 10, NEED_KNOWN = 1, NEED_UNSURE = 6, NEED_SURE = 4,
            NEED_CODE = 2, GAP_FRAMES = 3, SWITCH_VOTES = 5;
    static final long COOLDOWN_MS = 1200, GAP_MS = 600;
    static final double SHARE = 0.7, SWITCH_SHARE = 0.8;

    /** A visible numeric label means a read may be elsewhere in the frame even
     *  when the box crop fails to extract one (mid-flip / partially cropped). */
    private static final Pattern LABEL = Pattern.compile(
        "SPH|CYL|\\bS\\s*[\\:.]|\\bC\\s*[\\:.]|\\d\\s*[.,]\\s*\\d\\d", Pattern.CASE_INSENSITIVE);
    /**
     * Returns true when the box crop produced any text, or the full frame shows a label-like
     * pattern such as "SPH", "C:" or "1.25", because && binds tighter than ||.
     */
    static boolean labelInView(String text, String boxed) {
        return boxed != null && !boxed.isEmpty()
            || text != null && LABEL.matcher(text).find();
    }

    private final ArrayDeque<String> votes = new ArrayDeque<>(WINDOW);
    private boolean armed = true;
    private String countedKey, countedCode;
    // Half of Long.MIN_VALUE so "now - labelSeenAt" cannot overflow.
    private long labelSeenAt = Long.MIN_VALUE / 2, countedAt = Long.MIN_VALUE / 2;
    private int emptyFrames;

    boolean armed() { return armed; }
    int votesFor(String key) { int n = 0; for (String k : votes) if (k.equals(key)) n++; return n; }
    int kept() { return votes.size(); }

    /**
     * Feed one frame. Returns true when this frame fires a count.
     */
    boolean feed(LensLabel label, int threshold, boolean inView, String code, long now) {
        // Any in-view frame resets the gap, even one where no label was parsed.
        if (!inView && label == null) emptyFrames++; else { labelSeenAt = now; emptyFrames = 0; }
        // The label is decisively gone — several label-free frames AND a real time
        // gap since it was last seen — so the tapped lens is off the view.
        if (emptyFrames >= GAP_FRAMES && now - labelSeenAt >= GAP_MS) {
            arm(); votes.clear();
        }
        // A different code pin than the counted one while disarmed means another
        // lens is in view — re-arm.
        if (!armed && code != null && !code.isEmpty() && countedCode != null && !code.equals(countedCode)) {
            arm(); votes.clear();
        }
        // Label-free frames update the gap tracking above but cast no vote.
        if (label == null) return false;

        String key = label.key();
        votes.addLast(key);
        while (votes.size() > WINDOW) votes.removeFirst();

        // Reading switched and the previous one never left the view: the user
        // flipped the lens. Arm for the new reading only once it is the clear
        // majority — a flicker crossing the finished lens dilutes the window
        // and re-arms nothing.
        if (!armed && !key.equals(countedKey)) {
            int votesNew = votesFor(key);
            // With 10 kept frames the new key needs 8 votes, because 0.8 × 10 = 8 is above 5; with
            // 5 kept it needs all 5.
            if (votesNew >= SWITCH_VOTES && votesNew >= votes.size() * SWITCH_SHARE) arm();
        }

        // A count needs at least threshold matching votes and at least SHARE of the kept window,
        // e.g. 7 of 10 or 4 of 5, and 1200 ms since the last count.
        if (!armed || votesFor(key) < threshold || votesFor(key) < votes.size() * SHARE
                || now - countedAt < COOLDOWN_MS) return false;

        armed = false; countedAt = now; countedKey = key;
        // An empty code is stored as null, so the code-change re-arm stays off until a later count
        // records a code.
        countedCode = code == null || code.isEmpty() ? null : code;
        // The window restarts empty, so the next count needs fresh agreeing frames.
        votes.clear();
        return true;
    }

    private void arm() { armed = true; }

    /** Full reset: re-arms and forgets the counted reading. */
    void rearm() { armed = true; votes.clear(); countedKey = countedCode = null; }
}

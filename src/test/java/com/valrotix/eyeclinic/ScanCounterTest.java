/*
 * Drives ScanCounter on a synthetic clock that starts at 10000 ms and steps 100 ms per frame. The
 * tests check when a reading counts and that the counter disarms after a count. They also check
 * what re-arms it: the label leaving, a different barcode, a flipped lens or an explicit rearm.
 */
package com.valrotix.eyeclinic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScanCounterTest {
  private static final LensLabel A = new LensLabel(-1.25, -0.5, true);
  private static final LensLabel B = new LensLabel(-2, -0.75, true);
  private final ScanCounter counter = new ScanCounter();
  private long now = 10_000;

  /** Feeds n frames 100 ms apart; true if any of them counted. */
  private boolean feed(LensLabel label, int n, String code) {
    boolean counted = false;
    for (int i = 0; i < n; i++) {
      now += 100;
      // Every frame uses NEED_SURE and counts the label as in view exactly when one was read.
      counted |= counter.feed(label, ScanCounter.NEED_SURE, label != null, code, now);
    }
    return counted;
  }

  @Test
  public void countsOnceThresholdAndShareHold() {
    assertFalse(feed(A, 3, null));
    // The fourth agreeing frame is the one that counts.
    assertTrue(feed(A, 1, null));
  }

  @Test
  public void noCountBelowTheShare() {
    for (int i = 0; i < 4; i++) { assertFalse(feed(A, 1, null)); assertFalse(feed(B, 1, null)); }
    assertFalse(feed(A, 1, null)); // 5 of 9 agree: under 70 %
  }

  @Test
  public void noSecondCountWhileDisarmed() {
    assertTrue(feed(A, 4, null));
    // Thirty more frames of the same label, three seconds in all, never count again.
    assertFalse(feed(A, 30, null));
    assertFalse(counter.armed());
  }

  @Test
  public void rearmsWhenTheLabelHasLeftForFramesAndTime() {
    assertTrue(feed(A, 4, null));
    feed(null, 1, null);
    assertFalse(feed(A, 4, null)); // one empty frame is not leaving
    feed(null, 3, null);            // three frames, 300 ms
    assertFalse(counter.armed());
    feed(null, 3, null);            // 600 ms since the label was seen
    assertTrue(counter.armed());
    assertTrue(feed(A, 4, null));
  }

  @Test
  public void rearmsOnADifferentBarcode() {
    assertTrue(feed(A, 4, "111"));
    feed(A, 1, "111");
    assertFalse(counter.armed());
    feed(null, 1, "222");
    assertTrue(counter.armed());
  }

  @Test
  public void rearmsOnAFlippedLensOnlyAtTheSwitchMajority() {
    assertTrue(feed(A, 4, null));
    feed(A, 5, null);
    assertFalse(feed(B, 5, null)); // 5 of 10: a flicker
    assertFalse(counter.armed());
    assertTrue(feed(B, 3, null));  // 8 of 10 re-arm, and B counts
  }

  @Test
  public void cooldownHoldsTheNextCount() {
    assertTrue(counter.feed(A, ScanCounter.NEED_KNOWN, true, "111", now));
    // A different barcode 1100 ms after a count re-arms the counter but does not count. At
    // COOLDOWN_MS after the first count, it counts.
    assertFalse(counter.feed(B, ScanCounter.NEED_KNOWN, true, "222", now + 1100));
    assertTrue(counter.armed());
    assertTrue(counter.feed(B, ScanCounter.NEED_KNOWN, true, "222", now + ScanCounter.COOLDOWN_MS));
  }

  @Test
  public void rearmForgetsTheCountedReading() {
    assertTrue(feed(A, 4, "111"));
    counter.rearm();
    // Twelve frames span 1.2 s, which is past the cooldown, so the same reading counts again.
    assertTrue(feed(A, 12, "111")); // once the cooldown has passed
  }

  @Test
  public void labelInViewWithACodeOrLabelText() {
    assertTrue(ScanCounter.labelInView(null, "4012345678901"));
    assertTrue(ScanCounter.labelInView("sph", null));
    // "-1, 25" counts as label text and "LOT 2231" does not; a code alone is enough.
    assertTrue(ScanCounter.labelInView("-1, 25", ""));
    assertFalse(ScanCounter.labelInView("LOT 2231", ""));
  }
}

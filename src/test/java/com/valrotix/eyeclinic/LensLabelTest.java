/*
 * Checks LensLabel's three readers on fixed inputs: free text, positioned words and barcode
 * strings. Each input gives sphere, cylinder and the sure and signed flags, or null when no power
 * can be read.
 */
package com.valrotix.eyeclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class LensLabelTest {
  private static void assertLabel(LensLabel l, double sph, double cyl, boolean sure, boolean signed) {
    // Powers are compared within 1e-9, so -0.50 and -0.5 are equal.
    assertEquals(sph, l.sph, 1e-9);
    assertEquals(cyl, l.cyl, 1e-9);
    assertEquals("sure", sure, l.sure);
    assertEquals("signed", signed, l.signed);
  }

  /**
   * Arguments are the word's text, then its left, top, right and bottom edges.
   */
  private static LensLabel.Word w(String t, float l, float top, float r, float b) {
    return new LensLabel.Word(t, l, top, r, b);
  }

  @Test
  public void labelledPowersAreSureAndSigned() {
    assertLabel(LensLabel.fromText("SPH -1.25  CYL -0.50"), -1.25, -0.5, true, true);
    assertLabel(LensLabel.fromText("sph PLANO cyl -0.75"), 0, -0.75, true, true);
  }

  @Test
  public void repairsMarkTheReadingUnsure() {
    // Each reading here needs a repair to reach -1.25 and -0.50, so sure is false while signed
    // stays true.
    assertLabel(LensLabel.fromText("SPH 4.25 CYL -0.50"), -1.25, -0.5, false, true);
    assertLabel(LensLabel.fromText("SPH -125 CYL -050"), -1.25, -0.5, false, true);
    assertLabel(LensLabel.fromText("SPH -1.26 CYL -0.50"), -1.25, -0.5, false, true);
    // too far from a quarter: the sphere is dropped
    assertLabel(LensLabel.fromText("SPH -1.30 CYL -0.50"), 0, -0.5, false, true);
  }

  @Test
  public void lookAlikesAreNormalised() {
    // Look-alikes such as T, a decimal comma or the letter O inside numbers still give sure
    // readings.
    assertLabel(LensLabel.fromText("SPHERE: T 1.25 CYL: -0.50"), 1.25, -0.5, true, true);
    assertLabel(LensLabel.fromText("SPH -1,25 CYL -O.50"), -1.25, -0.5, true, true);
    assertLabel(LensLabel.fromText("SPH -2.OO CYL -0.75"), -2, -0.75, true, true);
  }

  @Test
  public void withoutCylLabelTheNextNumberIsAnUnsureCylinder() {
    assertLabel(LensLabel.fromText("SPH -1.00 / -0.50"), -1, -0.5, false, true);
  }

  @Test
  public void unsignedAndUnreadable() {
    // Without a minus or plus sign, the powers are kept but both flags are false.
    assertLabel(LensLabel.fromText("SPH 1.25 CYL 0.50"), 1.25, 0.5, false, false);
    assertNull(LensLabel.fromText("LOT 2231 EXP 2027"));
    assertNull(LensLabel.fromText(null));
  }

  /**
   * In the third layout, the -1.00 on SPH's row, though far to the right, beats the -3.00 directly
   * below. A lone C serves as the cylinder header, and without any cylinder header the result is
   * null.
   */
  @Test
  public void layoutPairsHeadersWithTheirCells() {
    // same row
    assertLabel(LensLabel.fromLayout(Arrays.asList(w("SPH", 0, 0, 40, 20), w("-1.25", 50, 0, 110, 20),
        w("CYL", 150, 0, 190, 20), w("-0.50", 200, 0, 260, 20))), -1.25, -0.5, true, true);
    // header above its number in the column
    assertLabel(LensLabel.fromLayout(Arrays.asList(w("SPH", 0, 0, 40, 20), w("CYL", 100, 0, 140, 20),
        w("-2.00", 0, 30, 60, 50), w("-0.75", 100, 30, 160, 50))), -2, -0.75, true, true);
    // the same-row cell wins over the column one
    assertLabel(LensLabel.fromLayout(Arrays.asList(w("SPH", 0, 0, 40, 20), w("-3.00", 0, 30, 60, 50),
        w("-1.00", 300, 0, 360, 20), w("C", 0, 100, 20, 120), w("-0.25", 30, 100, 90, 120))),
        -1, -0.25, true, true);
    assertNull(LensLabel.fromLayout(Arrays.asList(w("SPH", 0, 0, 40, 20), w("-1.25", 50, 0, 110, 20))));
  }

  @Test
  public void codesCarrySignedHundredths() {
    // The digits after each sign are hundredths, so +0125-0050 is 1.25 and -0.50, even after a
    // prefix.
    assertLabel(LensLabel.fromCode("LOT9+0125-0050"), 1.25, -0.5, true, true);
    // Read as hundredths, these inputs give 1.30, a sphere of 31.00 and a cylinder of -11.00, and
    // each returns null.
    assertNull(LensLabel.fromCode("+0130-0050"));
    assertNull(LensLabel.fromCode("+3100-0050"));
    assertNull(LensLabel.fromCode("+0100-1100"));
    assertNull(LensLabel.fromCode(null));
  }
}

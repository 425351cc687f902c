package com.valrotix.eyeclinic;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the spectacle-lens power (SPH / CYL) from label text, from OCR
 * words with their positions, or from a scanned code.
 */
final class LensLabel {

  // one power: a signed number with two decimals, or plano
  private static final String NUM =
      "([+-]?\\s*\\d{1,2}\\s*[.\\:]?\\s*\\d{2}|PLANO|PL)(?![\\d/])";
  // a power must not run on into further digits or a slash
  private static final Pattern SPH = Pattern.compile(
      "(?:SPH(?:ERE)?|SP[HN]|\\bS)\\s*[.\\:]?\\s*" + NUM);
  private static final Pattern CYL = Pattern.compile(
      "(?:C[YV][LI1]|CYLINDER|\\bC[LY]?)\\s*[.\\:]?\\s*" + NUM);
  // the number shortly after the sphere value, used as cylinder when no CYL label is found
  private static final Pattern NEXT = Pattern.compile(
      "^[^\\n\\d+-]{0,8}" + NUM);
  // a code ending in a signed sphere and a signed cylinder, in hundredths of a dioptre
  private static final Pattern CODE =
      Pattern.compile("([+-])(\\d{3,4})\\s*([+-])(\\d{2,4})$");

  // text-layout anchors: the SPH/CYL headers and the number cells next to them.
  private static final Pattern SPH_WORD =
      Pattern.compile("^(?:SPH(?:ERE)?|SP[HN]|S)\\s*[.\\:]?$");
  private static final Pattern CYL_WORD =
      Pattern.compile("^(?:C[YV][LI1]|CYLINDER|C)\\s*[.\\:]?$");
  /**
   * Dash variants, fullwidth plus, T and a decimal comma are allowed here because fromText maps
   * each of them before parsing.
   */
  private static final Pattern NUM_WORD = Pattern
      .compile("^[+\\-\u2212\u2010-\u2015\ufe58\ufe63\uff0d\uff0bT]?"
          + "\\s*\\d{1,2}\\s*[.\\:,]?\\s*\\d{2}$|^PLANO$|^PL$");

  final double sph;
  final double cyl;
  /** both powers were read with a CYL label, signed and without any repair */
  final boolean sure;
  /** every parsed power carries an explicit sign (or is zero) */
  final boolean signed;

  LensLabel(double sph, double cyl, boolean sure, boolean signed) {
    this.sph = sph == 0 ? 0 : sph; // normalize -0.0 (plano readings) to +0.0
    this.cyl = cyl == 0 ? 0 : cyl;
    this.sure = sure;
    this.signed = signed;
  }

  /**
   * Used for scanned codes, whose pattern always carries both signs.
   */
  LensLabel(double sph, double cyl, boolean sure) { this(sph, cyl, sure, true); }

  /** Canonical "sph|cyl" key with two decimals. */
  String key() { return String.format(Locale.US, "%.2f|%.2f", sph, cyl); }

  /**
   * True only within 0.00025 of a quarter step: 1.75 gives 7.0 and passes, while 1.30 gives 5.2
   * and fails.
   */
  private static boolean quarter(double d) {
    double q = d * 4;
    return Math.abs(q - Math.round(q)) < 0.001;
  }

  /** Parses one captured number into {value, sure, signed}, or null if it is
    * not a plausible power. A leading "4" is read as "-1", a missing decimal
    * point is inserted and near-quarter values are snapped to the quarter. */
  private static double[] num(String raw) {
    // Plano counts as zero, sure and signed.
    if (raw.startsWith("PL")) return new double[] { 0.0, 1.0, 1.0 };
    String s = raw.replaceAll("\\s+", "").replace(':', '.');
    boolean sure = true; // every repair below marks the reading unsure
    // Any unsigned reading starting with 4 is rewritten: "4.25" becomes "-1.25" and "425" becomes
    // "-125".
    if (s.matches("4\\.?\\d{2}")) { s = "-1" + s.substring(1); sure = false; }
    if (!s.contains(".")) {
      // The last two digits become hundredths: "-125" gives "-1.25" and "075" gives "0.75".
      s = s.replaceAll("(\\d)(\\d{2})$", "$1.$2");
      sure = false;
    }
    double v;
    try { v = Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    if (Math.abs(v) > 30) return null;
    if (!quarter(v)) {
      double r = Math.round(v * 4) / 4.0;
      // Only readings within 0.021 of a quarter are snapped: 1.26 becomes 1.25, while 1.30 is
      // rejected.
      if (Math.abs(r - v) > 0.021) return null;
      v = r; sure = false;
    }
    // A value repaired from a leading 4 starts with "-", so it counts as signed but not sure.
    boolean signed = v == 0 || s.startsWith("+") || s.startsWith("-");
    return new double[] { v, sure && signed ? 1.0 : 0.0, signed ? 1.0 : 0.0 };
  }

  /** A "T" before a number, as in "SPHERE: T 1.25", reads as +. */
  static LensLabel fromText(String text) {
    if (text == null) return null;
    String u = text.toUpperCase(Locale.US)
        .replaceAll("[\u2212\u2010\u2011\u2012\u2013\u2014\u2015\ufe58\ufe63\uff0d]", "-")
        .replace('\uff0b', '+')
        .replaceAll("([\\:\\s])T(\\s?\\d)", "$1+$2")
        // normalize colon look-alikes, decimal commas and O read in place of 0
        .replaceAll("[\uff1a\ufe55;]", ":")
        .replace(',', '.')
        .replaceAll("(\\d)\\s*[.\\:]\\s*O{1,2}\\b", "$1.00")
        .replaceAll("\\bO\\s*[.\\:]", "0.");

    // Only the first SPH match and the first CYL match are used.
    Matcher ms = SPH.matcher(u);
    boolean hasS = ms.find();
    Matcher mc = CYL.matcher(u);
    boolean hasC = mc.find();
    String cyl = hasC ? mc.group(1) : null;
    // no CYL label: take the number following the sphere value
    if (!hasC && hasS) {
      // Anchored to the text just after the sphere, with at most eight non-digit, non-sign
      // characters in between and no line break. "SPH -1.00 / -0.50" gives -0.50.
      Matcher nx = NEXT.matcher(u.substring(ms.end()));
      if (nx.find()) cyl = nx.group(1);
    }
    double[] s = hasS ? num(ms.group(1)) : null;
    double[] c = cyl != null ? num(cyl) : null;
    if (s == null && c == null) return null;
    // A cylinder taken from NEXT is never sure, since hasC is false.
    boolean sure = s != null && c != null && s[1] == 1 && c[1] == 1 && hasC;
    boolean signed = (s == null || s[2] == 1) && (c == null || c[2] == 1);
    // A missing or unparsable power is returned as 0.
    return new LensLabel(s != null ? s[0] : 0, c != null ? c[0] : 0, sure, signed);
  }

  /**
   * OCR words WITH geometry: pairs each SPH/CYL header with the nearest
   * number cell (beside it on the same line, or below it in the column).
   */
  static LensLabel fromLayout(List<Word> words) {
    String sph = null, cyl = null;
    for (Word h : words) {
      String t = h.text.toUpperCase(Locale.US).trim();
      boolean isS = SPH_WORD.matcher(t).matches();
      boolean isC = CYL_WORD.matcher(t).matches();
      if (!isS && !isC) continue;
      Word best = null;
      float bestScore = Float.MAX_VALUE;
      for (Word v : words) {
        if (v == h || !NUM_WORD.matcher(v.text.toUpperCase(Locale.US).trim()).matches()) continue;
        float score;
        // A same-row cell has its centre within 0.7 header heights and does not start left of the
        // header. Its score is the horizontal gap.
        if (Math.abs(v.cy() - h.cy()) < h.h() * 0.7f && v.left >= h.left) {
          score = v.left - h.right;                 // same row, to the right
        } else if (v.top >= h.cy() && v.top - h.bottom < h.h() * 2.5f
            && v.right > h.left - h.h() && v.left < h.right + h.h() * 4) {
          // The 1000 offset ranks column cells after same-row cells whose gap is under 1000
          // pixels.
          score = 1000 + (v.top - h.bottom);        // in the column, below
        } else continue;
        if (score < bestScore) { bestScore = score; best = v; }
      }
      if (best == null) continue;
      // The first header of each kind that finds a cell wins, and later ones are ignored.
      if (isS && sph == null) sph = best.text;
      if (isC && cyl == null) cyl = best.text;
    }
    // The re-parse can still return null when neither value passes num.
    if (sph == null || cyl == null) return null;
    // re-enter the text parser: signs, repairs, validation, `sure` semantics
    return fromText("SPH: " + sph + " CYL: " + cyl);
  }

  /** Reads a scanned code that ends in a signed sphere and a signed cylinder in hundredths. */
  static LensLabel fromCode(String scanned) {
    if (scanned == null) return null;
    Matcher m = CODE.matcher(scanned.trim());
    if (!m.find()) return null;
    // "+0125-0050" gives sph 1.25 and cyl -0.50.
    double sph = ("-".equals(m.group(1)) ? -1 : 1) * Integer.parseInt(m.group(2)) / 100.0;
    double cyl = ("-".equals(m.group(3)) ? -1 : 1) * Integer.parseInt(m.group(4)) / 100.0;
    // must look like a real lens power, not an arbitrary number
    if (!quarter(sph) || !quarter(cyl) || Math.abs(sph) > 30 || Math.abs(cyl) > 10)
      return null;
    return new LensLabel(sph, cyl, true);
  }

  /** An OCR word in image pixels, decoupled from any recognizer's model --
      this class never sees an ML Kit object. */
  static final class Word {
    final String text;
    final float left, top, right, bottom;
    Word(String t, float l, float tp, float r, float b) {
      text = t; left = l; top = tp; right = r; bottom = b;
    }
    float cy() { return (top + bottom) / 2; }
    /**
     * At least 1, so the height-scaled thresholds in fromLayout never collapse to zero.
     */
    float h() { return Math.max(1, bottom - top); }
  }
}

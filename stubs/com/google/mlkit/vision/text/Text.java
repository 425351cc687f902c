// Stand-in for ML Kit's recognized text: blocks of lines of words, boxes in the image's pixels.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
  private final List<TextBlock> blocks;

  Text(List<TextBlock> blocks) { this.blocks = blocks; }

  public String getText() {
    StringBuilder sb = new StringBuilder();
    for (TextBlock b : blocks) {
      for (Line ln : b.getLines()) sb.append(sb.length() > 0 ? "\n" : "").append(ln.getText());
    }
    return sb.toString();
  }

  public List<TextBlock> getTextBlocks() { return blocks; }

  /**
   * Lines only; ML Kit's TextBlock also gives its own text and bounding box.
   */
  public static final class TextBlock {
    final List<Line> lines = new ArrayList<>();

    public List<Line> getLines() { return lines; }
  }

  public static final class Line {
    final List<Element> elements = new ArrayList<>();

    public String getText() {
      StringBuilder sb = new StringBuilder();
      for (Element e : elements) sb.append(sb.length() > 0 ? " " : "").append(e.getText());
      return sb.toString();
    }

    public Rect getBoundingBox() {
      Rect box = new Rect(elements.get(0).box);
      for (Element e : elements) box.union(e.box);
      return box;
    }

    public List<Element> getElements() { return elements; }
  }

  public static final class Element {
    private final String text;
    private final Rect box;

    Element(String text, Rect box) { this.text = text; this.box = box; }

    public String getText() { return text; }

    public Rect getBoundingBox() { return box; }
  }
}

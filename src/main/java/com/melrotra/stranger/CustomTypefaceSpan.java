/*
 * Text span that draws with a given Typeface object rather than a family name; drawing and
 * measuring both go through the same helper, so the measured width matches what is drawn.
 */
package com.melrotra.stranger;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

  private final Typeface typeface;

  public CustomTypefaceSpan(String family, Typeface typeface) {
    super(family);
    this.typeface = typeface;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    applyCustomTypeFace(ds, typeface);
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    applyCustomTypeFace(paint, typeface);
  }

  private static void applyCustomTypeFace(Paint paint, Typeface typeface) {
    Typeface oldTypeface = paint.getTypeface();
    // A paint with no typeface counts as plain style.
    int oldStyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
    // Keeps only the styles the old paint asked for that the new face lacks, so they can be faked:
    // old bold italic with a bold face leaves italic, giving a -0.25 skew.
    int style = oldStyle & ~typeface.getStyle();

    if ((style & Typeface.BOLD) != 0) {
      paint.setFakeBoldText(true);
    }

    if ((style & Typeface.ITALIC) != 0) {
      paint.setTextSkewX(-0.25f);
    }

    paint.setTypeface(typeface);
  }
}

/*
 * A single shared function that returns a point's val1. It is the selector drawSeries uses for the
 * primary series.
 */
package com.lanrarex.child;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PrimaryValueSelector extends Lambda<Double> implements Function1<HealthTrendPoint, Double> {
   public static final PrimaryValueSelector INSTANCE = new PrimaryValueSelector();

   public PrimaryValueSelector() {
      super(1);
   }

   @Override
   public final Double invoke(HealthTrendPoint it) {
      return it.getVal1();
   }
}

/*
 * A single shared function that returns a point's val2. When this is null, drawSeries skips the
 * point in the dashed second series.
 */
package com.lanrarex.child;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SecondaryValueSelector extends Lambda<Double> implements Function1<HealthTrendPoint, Double> {
   public static final SecondaryValueSelector INSTANCE = new SecondaryValueSelector();

   public SecondaryValueSelector() {
      super(1);
   }

   @Override
   public final Double invoke(HealthTrendPoint it) {
      return it.getVal2();
   }
}

/*
 * Arrays of attribute IDs, one per custom view, listing the attributes that view reads.
 */
package com.belnovo.diodos;

public abstract class R$styleable {
  public static final int[] BlurEngineLayout = {2130968678};
  public static final int[] BlurredFrameLayout = {2130968676, 2130968677};
  public static final int[] FlyStatusView = {2130969496, 2130969497};
}

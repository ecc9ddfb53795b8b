/*
 * Holds three springs, for press amount, X and Y, plus a start point. Both snap and up send the
 * springs back to press 0 at the start point: snap jumps there at once, and up only retargets the
 * springs so they settle on later steps.
 */
package com.belnovo.diodos.design.view;

// Springs for a touch-following highlight: press amount and position.
public final class LiquidInteractiveHighlight {

  public final LiquidSwitchMotion.Spring press = new LiquidSwitchMotion.Spring(0f, 300f, 0.5f, 0);
  public final LiquidSwitchMotion.Spring posX = new LiquidSwitchMotion.Spring(0f, 300f, 0.5f, 0);
  public final LiquidSwitchMotion.Spring posY = new LiquidSwitchMotion.Spring(0f, 300f, 0.5f, 0);

  public boolean tracking;
  /**
   * snap and up send posX and posY to this point, so it must hold the rest position before either
   * is called.
   */
  public float startX, startY;

  // Jumps every spring to rest at once.
  public final void snap() {
    tracking = false;
    press.snap(0f);
    posX.snap(startX);
    posY.snap(startY);
  }

  // Release: the springs head back to rest at the start point.
  public final void up() {
    tracking = false;
    press.target = 0f;
    posX.target = startX;
    posY.target = startY;
  }
}

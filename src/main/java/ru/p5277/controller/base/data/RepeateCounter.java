/*
 * Counts attempts of a repeated operation, starting at 1.
 */
package ru.p5277.controller.base.data;

public class RepeateCounter {
  public static final int MAX_REPEATING = 3;
  /**
   * measure network status counter.
   * inc if repeating needed
   */
  private int repeateCounter = 1;
  
  public int getRepeateCounter() {
    return repeateCounter;
  }

  public boolean hasNextRepeate(){
    // Post-increment: after a reset, calls return true, true, then false.
    return MAX_REPEATING > repeateCounter++;
  }
  
  public void resetRepeateCounter(){
    repeateCounter = 1;
  }
}

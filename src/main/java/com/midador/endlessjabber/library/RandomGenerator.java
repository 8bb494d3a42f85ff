package com.midador.endlessjabber.library;

import java.util.Random;

public class RandomGenerator {
 /**
   * Returns random integer between min and max inclusive.
   */
  public static int randInt(int min, int max) {
    // Usually this can be a field rather than a method variable
    Random rand = new Random();

    // If max is below min, the bound is not positive and nextInt throws.
    return rand.nextInt((max - min) + 1) + min;
  }
}

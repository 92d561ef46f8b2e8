/*
 * Runnable that passes one of two fixed mode strings to a consumer, chosen by the stored index.
 */
package com.example.relay_apk.ui;

import java.util.function.Consumer;

public final class ModeChoiceRunnable implements Runnable {
  public final int index;

  public final Consumer consumer;

  public ModeChoiceRunnable(Consumer consumer, int index) {
    this.index = index;
    this.consumer = consumer;
  }

  @Override
  public final void run() {
    // Index 0 gives "classic"; every other value, negatives included, gives "rower_rpg".
    if (index == 0) consumer.accept("classic");
    else consumer.accept("rower_rpg");
  }
}

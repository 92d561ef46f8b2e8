package app.random;

import java.util.Random;

/** Hands out the platform's source of random numbers. */
public final class RandomHelper {
    public Random current() {
        return PlatformSupport.platform.getRandom();
    }
}

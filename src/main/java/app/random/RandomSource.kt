package app.random

import java.util.Random

/** Where random numbers come from on this platform: one java.util.Random per use site. */
abstract class RandomSource {
    open val random: Random
        get() = createRandom()

    open fun createRandom(): Random = Random()
}

/*
 * random fetches the Random held in randoms on each access.
 */
package app.random

import java.util.Random

class ThreadRandomSource : RandomSource() {
    val randoms = ThreadLocalRandomOrDate(0)

    override val random: Random
        get() = randoms.get() as Random
}

/*
 * Returns the calling thread's ThreadLocalRandom instead of creating a new Random.
 */
package app.random2

import app.random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSource() {

    public override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }
}

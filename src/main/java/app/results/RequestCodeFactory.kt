/*
 * Returns nextInt(2147418112) + 65536, so codes span 65536 through Int.MAX_VALUE.
 */
package app.results

import app.random.PlatformSupport

object RequestCodeFactory : app.listener.Action {
    override fun invoke(): Any {
        return PlatformSupport.helper.current().nextInt(2147418112) + 65536
    }
}

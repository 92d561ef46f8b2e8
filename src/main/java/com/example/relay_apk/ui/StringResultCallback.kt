/*
 * Bridges a token callback to a blocking caller. A token or an error is stored in its reference,
 * then the latch counts down so the waiting thread can read it. Both modes behave the same way.
 */
package com.example.relay_apk.ui

import app.session.TokenCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class StringResultCallback(val valueRef: AtomicReference<Any?>, val latch: CountDownLatch, val errorRef: AtomicReference<Any?>, val mode: Int) : TokenCallback {
  override fun onToken(value: String) { when (mode) { 0->{valueRef.set(value);latch.countDown()}else->{valueRef.set(value);latch.countDown()} } }
  override fun onError(reason: String) { when (mode) { 0->{errorRef.set(reason);latch.countDown()}else->{errorRef.set(reason);latch.countDown()} } }
}

package com.example.relay_apk.ui

/**
 * The save screen's side of an answer about its run: host is the screen's callback holder
 * (androidx.appcompat.app.u_2, whose c is the SaveRunActivity).
 */
class SaveRunResultHandler(@JvmField val host: Any)

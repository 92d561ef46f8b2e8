package client

import prefs.MappingWriter

/** A client that keeps one value in a key-value store (DispatchingLambda tag 2 stores it under valueKey). */
interface NetClient {
    fun writeValue(writer: MappingWriter, value: String)

    companion object {
        const val valueKey = "value"
    }
}

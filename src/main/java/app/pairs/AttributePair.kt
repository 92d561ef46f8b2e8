package app.pairs

import java.io.Serializable

/** Two values kept together. */
data class AttributePair<A, B>(val first: A, val second: B) : Serializable

/*
 * Pairs an id with a name; toString labels it Candidate.
 */
package app.ble

data class Scion(val id: String, val name: String) {
    override fun toString(): String = "Candidate(id=$id, name=$name)"
}

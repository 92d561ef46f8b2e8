/*
 * Holds a namespace, token and epoch that isAuthorized matches against the session.
 */
package app.workout

data class AuthorityToken(
  val namespace: String?,
  val token: String?,
  val epoch: String,
) {
  override fun toString(): String =
    "GreetingAuthority145(namespace=$namespace, token=$token, epoch=$epoch)"
}

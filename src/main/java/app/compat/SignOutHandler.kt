package app.compat

/** Handles the sign-out of the account that a client connection was made for. */
class SignOutHandler(val connection: Any)

package app.auth

/** Key under which an AppInstance registers its AuthTokenProvider component. */
class AuthTokenComponent

package app.ui.country

/** Where the login sends the user: home once logged in, or back to the OTP entry. */
enum class LoginDestination { OPEN_HOME, OPEN_OTP }

/*
 * START runs the session; the other waits for the user.
 */
package pl.meldador.intercom.service

enum class SessionStartDecision { START, REQUIRE_USER_RESUME }

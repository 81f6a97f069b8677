/*
 * Whether a user or a system restart started the session.
 */
package pl.meldador.intercom.service

enum class SessionStartOrigin { USER_REQUEST, SYSTEM_RESTORE }

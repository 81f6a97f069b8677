/*
 * Pure rules decide whether a session may start, and label a failed foreground start. Platform
 * state is passed in as SDK level, visibility and denial flags.
 */
package pl.meldador.intercom.service

import android.os.Build

object SessionStartPolicy {

    const val WHILE_IN_USE_MIN_SDK = Build.VERSION_CODES.R

    fun decide(
        origin: SessionStartOrigin,
        sdkInt: Int,
        activityVisible: Boolean,
    ): SessionStartDecision = when {
        origin == SessionStartOrigin.USER_REQUEST -> SessionStartDecision.START
        activityVisible -> SessionStartDecision.START
        // Below API level R, a non-user start with no visible activity still starts.
        sdkInt < WHILE_IN_USE_MIN_SDK -> SessionStartDecision.START
        else -> SessionStartDecision.REQUIRE_USER_RESUME
    }

    fun classifyForegroundStartFailure(
        error: Throwable,
        backgroundStartDenied: Boolean,
    ): ForegroundStartFailure = when {
        // The denial flag is checked first, so a SecurityException with the flag set maps to
        // BACKGROUND_START_DENIED.
        backgroundStartDenied -> ForegroundStartFailure.BACKGROUND_START_DENIED
        error is SecurityException -> ForegroundStartFailure.WHILE_IN_USE_DENIED
        else -> ForegroundStartFailure.UNEXPECTED
    }
}

/*
 * Draws a 13 dp video-camera icon tinted AjaVideo, with an accessibility label built from the
 * video_missed string.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.meldador.intercom.R
import pl.meldador.intercom.ui.theme.AjaVideo

@Composable
internal fun VideoMissedIcon(name: String?, channel: String) {
    val color = AjaVideo
    // The label uses a non-blank name as is, "CH " plus the channel for a blank name (for example
    // "CH 3"), and the bare channel for a null name.
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Videocam,
        contentDescription = androidx.compose.ui.res.stringResource(
            R.string.video_missed,
            name?.ifBlank { "CH $channel" } ?: channel
        ),
        modifier = Modifier.size(13.dp),
        tint = color
    )
}

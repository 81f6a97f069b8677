package pl.meldador.intercom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.ui.theme.AjaMuted
import pl.meldador.intercom.ui.theme.AjaPanel

// Preview card for a PTT preset; shows a hint when no preset is given.
@Composable
private fun PttxEdgePreview(
    preset: PttxPreset?,
    modifier: Modifier = Modifier,
    overrideHint: String? = null,
) {
    val panel = AjaPanel.copy(alpha = 0.99f)
    // With no preset the border falls back to the muted hint color, matching the hint text below.
    val borderColor = if (preset == null) AjaMuted else pttxColor(preset.color)
    Surface(
        modifier = modifier
            .width(280.dp)
            .heightIn(min = 76.dp),
        shape = RoundedCornerShape(18.dp),
        color = panel,
        border = BorderStroke(3.dp, borderColor),
        shadowElevation = 12.dp,
    ) {
        if (preset == null) {
            Box(
                modifier = Modifier.padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.pttx_drag_hint),
                    color = AjaMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the column all the row width left inside the fixed 280dp card,
                // so centered text stays centered in the card.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Uppercased text wraps to at most 3 lines of 19sp each, then ellipsizes;
                    // heightIn sets only a minimum, so the card grows past 76dp to fit them.
                    Text(
                        preset.text.uppercase(),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A non-null overrideHint replaces the default release-to-send hint; it is
                    // never shown when preset is null.
                    Text(
                        overrideHint ?: stringResource(R.string.pttx_release_send),
                        color = AjaMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

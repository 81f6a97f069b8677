/*
 * Draws a bold 10sp retry caption in the caller's accent colour. It is a RowScope extension, so it
 * can only be placed inside a row.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R

@Composable
internal fun RowScope.ConnectionAlertBarRetryLabel(accent: Color) {
    Text(
        text = stringResource(R.string.retry),
        color = accent,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

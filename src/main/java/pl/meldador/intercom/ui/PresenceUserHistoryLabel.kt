/*
 * Shows the small muted history toggle label, switching to the hide wording while expanded. The
 * RowScope receiver means it can only be called inside a Row.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.ui.theme.AjaMuted

@Composable
internal fun RowScope.PresenceUserHistoryLabel(historyExpanded: Boolean) {
    Text(
        stringResource(if (historyExpanded) R.string.hide_recent_signals else R.string.recent_signals),
        color = AjaMuted,
        fontSize = 11.sp,
    )
}

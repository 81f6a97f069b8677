package pl.meldador.intercom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import pl.meldador.intercom.ui.theme.ajaPanel

// The current priority is highlighted with a tinted fill, a white border and label, and a slight scale-up.
@Composable
private fun PttxPriorityMarker(priority: String, current: Boolean, modifier: Modifier) {
    val accent = pttxPriorityAccent(priority)
    // The scale only affects drawing, not layout, so the 6% growth never moves neighbouring
    // markers.
    Surface(
        modifier = modifier.scale(if (current) 1.06f else 1f),
        shape = RoundedCornerShape(10.dp),
        color = if (current) accent.copy(alpha = 0.28f) else ajaPanel.copy(alpha = 0.99f),
        shadowElevation = if (current) 10.dp else 6.dp,
        border = BorderStroke(if (current) 3.dp else 2.dp, if (current) Color.White else accent),
    ) {
        // The label is centred within whatever size the caller's modifier gives.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                pttxPriorityLabel(priority).uppercase(Locale.ROOT),
                color = if (current) Color.White else accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
    }
}

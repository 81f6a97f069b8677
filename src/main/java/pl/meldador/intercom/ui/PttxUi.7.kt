package pl.meldador.intercom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.R
import pl.meldador.intercom.model.PttxItem
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.ui.theme.ajaMuted
import pl.meldador.intercom.ui.theme.ajaPanelRaised

// Draws one preset with its colour bar, its edit area with item summaries,
// and its send button.
@Composable
private fun PttxPresetRow(index: Int, preset: PttxPreset, onEdit: () -> Unit, onSend: () -> Unit, canSend: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = ajaPanelRaised,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .heightIn(min = 142.dp)
                    .background(pttxColor(preset.color)),
            )
            // The whole column opens the editor. Padding is applied after clickable, so the padded
            // area is tappable too.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onEdit)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The index is zero-based but shown one-based, so index 0 reads "1. ".
                    Text(
                        "${index + 1}. ${preset.text}",
                        modifier = Modifier.weight(1f),
                        color = pttxColor(preset.color),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit_whole_group), modifier = Modifier.size(18.dp), tint = ajaMuted)
                }
                // The main item is rebuilt as a PttxItem from the preset's own text, colour and
                // speak values, so it is summarised the same way as the children.
                PttxItemSummary(PttxItem(preset.text, preset.color, preset.speak), stringResource(R.string.main_item))
                // Children are drawn as a tree: the last child gets "└" and every other child "├".
                // With no children, only the main item is shown.
                preset.children.forEachIndexed { childIndex, child ->
                    PttxItemSummary(child, (if (childIndex == preset.children.lastIndex) "└" else "├") + " " + stringResource(R.string.subitem_number, childIndex + 1))
                }
            }
            // The send button sits outside the clickable column, so tapping it does not also open
            // the editor. It is centred vertically, unlike the rest of the row, which is
            // top-aligned.
            IconButton(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .size(48.dp),
                onClick = onSend,
                enabled = canSend,
            ) {
                Icon(Icons.Default.Send, contentDescription = null)
            }
        }
    }
}

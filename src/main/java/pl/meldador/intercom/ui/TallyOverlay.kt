/*
 * Draws a full-screen tally border whose look depends on the TallyState: nothing for OFF, a red
 * frame for PROGRAM and a green one for PREVIEW. Before drawing, it reads the system animator
 * duration scale to decide whether the glow pulses, and reads the display's rounded-corner radius
 * so the frame follows the screen corners. The drawBehind pass paints TALLY_GLOW_RINGS fading
 * rings and then a solid border on top. A small tab at top center shows the state name, placed by
 * tallyLabelTop from the safe-drawing top inset.
 */
package pl.meldador.intercom.ui

import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.meldador.intercom.model.TallyState

/**
 * Border, glow and label background color used for PROGRAM.
 */
private val TallyProgramColor = Color(0xFFFF2A2A)

/** PREVIEW = green. */
private val TallyPreviewColor = Color(0xFF22C55E)

/**
 * Example for tallyLabelTop: with a 24dp safe top the tab sits at 24 + 8 - 22 = 10dp; with a 0dp
 * safe top the result is -14dp, which is clamped to 0dp.
 */
private val TALLY_LABEL_HEIGHT = 22.dp
private val TALLY_LABEL_OVERHANG = 8.dp

/** Top offset of the label box: the safe-drawing top plus [TALLY_LABEL_OVERHANG] minus
 *  [TALLY_LABEL_HEIGHT], clamped so the box is never pushed above the top edge. */
internal fun tallyLabelTop(safeTop: Dp): Dp =
    (safeTop + TALLY_LABEL_OVERHANG - TALLY_LABEL_HEIGHT).coerceAtLeast(0.dp)

/**
 * Keep this below 8, because the ring alpha factor in the draw loop is 1 - i / 8 and would reach
 * zero at i = 8.
 */
private const val TALLY_GLOW_RINGS = 7 // number of fading glow rings drawn inside the border

@Composable
fun TallyOverlay(state: TallyState, modifier: Modifier = Modifier) {
    // For OFF the function returns before anything is composed, so neither the border nor the
    // label appears.
    if (state == TallyState.OFF) return
    val isProgram = state == TallyState.PROGRAM
    val color = if (isProgram) TallyProgramColor else TallyPreviewColor

    val context = LocalContext.current
    // This is true only when the scale is exactly 0. A missing setting defaults to 1, and any
    // exception gives false, so the glow animates in both cases. The result is remembered per
    // context and is not re-read while that context stays the same.
    val reduceMotion = remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) == 0f
        }.getOrDefault(false)
    }

    // No animation when system animations are turned off; the glow then stays steady.
    val glowAlpha: State<Float>? = if (!reduceMotion) {
        // Pulses between 0.35 and 1.0. Each one-way sweep takes 1200ms for PROGRAM and 1800ms for
        // PREVIEW, and the Reverse mode makes it swing back.
        rememberInfiniteTransition(label = "tally").animateFloat(
            initialValue = 0.35f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = if (isProgram) 1200 else 1800,
                    easing = FastOutSlowInEasing
                ),
                repeatMode = RepeatMode.Reverse
            ),
            label = "tallyGlow"
        )
    } else {
        null
    }

    // Try to match display corner radius, fallback to 0
    val view = LocalView.current
    // The radius is in pixels. It is 0 below API 31, or when the view has no root window insets
    // yet. Only the top-left corner is read, and that value is used for all four corners.
    val cornerRadius = remember(view) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            view.rootWindowInsets?.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_LEFT)?.radius?.toFloat() ?: 0f
        } else {
            0f
        }
    }

    // PROGRAM gets a wider, stronger border than PREVIEW.
    val ringInset = if (isProgram) 8.dp else 6.dp
    val ringAlpha = if (isProgram) 0.55f else 0.42f

    Box(
        modifier = modifier
            .fillMaxSize()
            // Decorative overlay: hidden from accessibility services.
            .clearAndSetSemantics { }
            .drawBehind {
                // This value in pixels is both the width of the solid border and the start of the
                // ring band.
                val inset = ringInset.toPx()
                val borderWidth = 4.dp.toPx() // width of each glow ring
                val pulse = glowAlpha?.value ?: 0.8f // steady value when not animating
                
                // Glow rings inside the border; each ring further inward is fainter.
                for (i in TALLY_GLOW_RINGS downTo 1) {
                    val offsetFactor = i.toFloat()
                    // Each 4dp stroke is centered on this radius, so the rings tile with no gaps.
                    // For PROGRAM (inset 8dp), ring 1 is centered at 10dp and covers 8–12dp, while
                    // ring 7 is centered at 34dp and covers 32–36dp. Rings are drawn from the
                    // inside outward.
                    val radius = (offsetFactor - 0.5f) * borderWidth + inset
                    // Example for PROGRAM at full pulse: ring 1 gets 0.55 × 7/8 ≈ 0.48 alpha, and
                    // ring 7 gets 0.55 × 1/8 ≈ 0.07.
                    val ringTintAlpha = ringAlpha * pulse * (1f - offsetFactor / 8f)
                    // The corner radius shrinks by the ring's offset so each ring stays roughly
                    // concentric with the screen corner, and it is clamped at 0 for rings deeper
                    // than the radius.
                    drawRoundRect(
                        color = color.copy(alpha = ringTintAlpha),
                        topLeft = Offset(radius, radius),
                        size = androidx.compose.ui.geometry.Size(
                            size.width - radius * 2,
                            size.height - radius * 2
                        ),
                        cornerRadius = CornerRadius((cornerRadius - radius).coerceAtLeast(0f)),
                        style = Stroke(width = borderWidth)
                    )
                }
                
                // Solid border: a stroke of width `inset` centered at inset / 2, so its outer
                // edge lies on the edge of the view.
                val mainStrokeHalf = inset / 2
                // This border covers 0 to inset from each edge, so its inner edge meets the outer
                // edge of ring 1.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(mainStrokeHalf, mainStrokeHalf),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - inset,
                        size.height - inset
                    ),
                    cornerRadius = CornerRadius((cornerRadius - mainStrokeHalf).coerceAtLeast(0f)),
                    style = Stroke(width = inset)
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        val density = LocalDensity.current
        // The inset is read in pixels and converted to dp so tallyLabelTop can work in Dp.
        val safeTop = with(density) { WindowInsets.safeDrawing.getTop(this).toDp() }

        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = tallyLabelTop(safeTop))
                .height(TALLY_LABEL_HEIGHT)
                .background(color, RoundedCornerShape(bottomStart = 9.dp, bottomEnd = 9.dp))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shows the enum name, which is PROGRAM or PREVIEW here. The text is white on the
            // PROGRAM color and a dark color on the PREVIEW color.
            Text(
                text = state.name,
                color = if (isProgram) Color.White else Color(0xFF04160A),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )
        }
    }
}

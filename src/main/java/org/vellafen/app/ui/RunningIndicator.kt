/*
 * Draws a thin bar whose bright segment sweeps back and forth. An endlessly repeating phase
 * animation drives it, and the canvas redraws with each new phase value.
 */
package org.vellafen.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/** Animated sweep bar shown while something is running. */
@Composable
fun RunningIndicator(modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "running")
    // Phase rises linearly from 0 to 1 over 1600 ms and then restarts; sin has the same value at 0
    // and 2π, so the restart causes no visible jump.
    val phase by infinite.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )
    Canvas(modifier.height(4.dp).background(BarTrack)) {
        val w = size.width
        val seg = w * 0.5f
        // Sine-driven position sweeps the highlight back and forth across the bar.
        val pos = (1 - sin(phase * 2 * PI).toFloat()) / 2f
        // Maps pos to the segment's left edge: with w = 400 and seg = 200, pos 0 gives x = -200
        // (just off the left), 0.5 gives x = 100 (centred), and 1 gives x = 400 (just off the
        // right).
        val x = -seg + (w + seg) * pos
        drawRect(
            Brush.horizontalGradient(
                0f to Color.Transparent,
                0.5f to BarMid,
                0.78f to BarBright,
                1f to Color.Transparent,
                startX = x,
                endX = x + seg
            )
        )
    }
}

private val BarTrack = Color(0xFF1F3A26) // dark strip behind the bright sweep
private val BarMid = Color(0xFF6FAE6F)    // mid tone of the sweep
private val BarBright = Color(0xFFB6F5B6) // bright peak

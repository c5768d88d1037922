/*
 * Draws a looping demo card in which a misspelled sentence is typed out, the command "cg" appears,
 * a working indicator runs, and then the corrected sentence replaces the draft with a brief
 * highlight. RewriteExample keeps three inputs in state: a reduce-motion flag kept in sync with
 * the system animator scale, an on-screen flag from layout, and the lifecycle state. Together
 * these decide `animate`. A coroutine keyed on `animate` drives stage, typedText and commandText,
 * and a second effect keyed on the stage flashes the highlight. When `animate` is false the card
 * rests on the Complete stage. RewriteCaret and RewriteWorkingDots draw a blinking caret and
 * bouncing dots from infinite transitions.
 */
package com.torririx.app

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun RewriteExample(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = LocalView.current
    // Collecting the lifecycle as state recomposes on pause and resume, so `animate` is recomputed
    // and the loop below stops or restarts.
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val accent = Color(0xFFB39CFF)
    val codeCapsule = Color(0xFF191332)
    // A zero animator duration scale is treated as the system's reduce-motion setting.
    var reduceMotion by remember {
        mutableStateOf(
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        )
    }
    // Keyed on context so the observer is registered again if the context changes. onDispose
    // unregisters it, so callbacks stop once the card leaves composition.
    DisposableEffect(context) {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // Re-reads the setting on every change. The 1f default means an absent setting
                // counts as motion allowed.
                reduceMotion = Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) == 0f
            }
        }
        // Passing false watches only this exact settings URI, not its descendants.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    // Starts true so the loop can run before the first layout reports a position.
    var inView by remember { mutableStateOf(true) }
    // Only loop the demo while it is visible, resumed and motion is allowed.
    val animate = inView && !reduceMotion &&
        lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED)
    // Starting on Complete means the first frame, and any static display, shows the finished
    // rewrite.
    var stage by remember { mutableStateOf(ExampleStage.Complete) }
    var typedText by remember { mutableStateOf("") }
    var commandText by remember { mutableStateOf("") }
    val outputFlash = remember { Animatable(0f) }

    // Relaunched whenever `animate` flips, which cancels the running loop. A false value resets to
    // Complete and ends the effect.
    LaunchedEffect(animate) {
        if (!animate) {
            stage = ExampleStage.Complete
            return@LaunchedEffect
        }
        // The 32 characters, trailing space included, take 32 delays of 52 ms, about 1664 ms of
        // typing. One full cycle then lasts 1664+170+95+430+820+2200 = 5379 ms.
        val source = "hey plz snd me teh rpt b4 lunch "
        while (isActive) {
            stage = ExampleStage.Draft
            commandText = ""
            // The range is inclusive so the last step shows the whole string. The delay is skipped
            // after it.
            for (count in 0..source.length) {
                typedText = source.take(count)
                if (count < source.length) delay(52L)
            }
            delay(170L)
            stage = ExampleStage.Trigger
            // take(1) shows only "c" first, so the command appears typed one letter at a time, 95
            // ms apart.
            commandText = "cg".take(1)
            delay(95L)
            commandText = "cg"
            delay(430L)
            stage = ExampleStage.Working
            delay(820L)
            stage = ExampleStage.Complete
            delay(2_200L)
        }
    }

    LaunchedEffect(stage, animate) {
        // Snapping first clears any flash as soon as the stage leaves Complete. On Complete while
        // animating, the highlight jumps to alpha 0.25 and then fades to 0 over 550 ms.
        outputFlash.snapTo(if (stage == ExampleStage.Complete && animate) 0.25f else 0f)
        if (stage == ExampleStage.Complete && animate) {
            outputFlash.animateTo(0f, tween(550, easing = LinearOutSlowInEasing))
        }
    }

    Surface(
        modifier = modifier
            .onGloballyPositioned { layout ->
                val bounds = layout.boundsInWindow()
                // True while the view has no height yet. Otherwise it needs a non-empty vertical
                // overlap with the view. Example: if the view height is 1000 and the card's top is
                // at 1200, this is false and the loop pauses.
                inView =
                    view.height <= 0 ||
                        (
                            bounds.bottom > 0f &&
                                bounds.top < view.height &&
                                bounds.bottom - bounds.top > 0f
                            )
            }
            .clearAndSetSemantics {
                // Clearing child semantics gives screen readers one fixed description instead of
                // the changing animated text.
                contentDescription =
                    "Type hey plz snd me teh rpt b4 lunch, then cg. TorriRix rewrites it to " +
                        "Hi, could you send me the report before lunch?"
            },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (stage == ExampleStage.Complete) {
                        "Hi, could you send me the report before lunch?"
                    } else typedText,
                    modifier = Modifier.weight(1f, fill = false).drawBehind {
                        // With no size given, the rounded rectangle covers the text's full bounds.
                        drawRoundRect(
                            color = accent.copy(alpha = outputFlash.value),
                            cornerRadius = CornerRadius(5.dp.toPx()),
                        )
                    },
                    color = if (stage == ExampleStage.Complete)
                        MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = if (stage == ExampleStage.Complete) FontWeight.SemiBold
                        else FontWeight.Normal,
                )
                // Trigger shows the command capsule and Working shows the dots. Draft and Complete
                // add nothing.
                when (stage) {
                    ExampleStage.Trigger -> Text(
                        text = commandText,
                        modifier = Modifier.background(
                            codeCapsule,
                            RoundedCornerShape(5.dp),
                        ).padding(horizontal = 5.dp, vertical = 1.dp),
                        color = accent,
                        fontSize = 12.5.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    ExampleStage.Working -> RewriteWorkingDots(accent, codeCapsule)
                    else -> Unit
                }
                // The caret is hidden during Working and whenever the demo is not animating.
                if (animate && stage != ExampleStage.Working) RewriteCaret(accent)
            }
            Text(
                text = buildAnnotatedString {
                    append("Type ")
                    // This span reuses the accent and monospace look of the command capsule.
                    withStyle(SpanStyle(
                        color = accent,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    )) { append("cg") }
                    append(" after your sentence. It rewrites in place.")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun RewriteCaret(accent: Color) {
    val blink = rememberInfiniteTransition(label = "Typing caret")
    val alpha by blink.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Alpha holds at 1 for the first half second, then switches to 0 at 500 ms, giving
                // a hard on/off blink with a one-second period.
                durationMillis = 1_000
                1f at 0
                1f at 499
                0f at 500
                0f at 999
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "Caret blink",
    )
    // The padding leaves a 2 dp gap after the text before the 2 by 15 dp bar.
    Canvas(Modifier.padding(start = 2.dp).size(width = 2.dp, height = 15.dp)) {
        drawRect(accent.copy(alpha = alpha))
    }
}

@Composable
private fun RewriteWorkingDots(accent: Color, background: Color) {
    val transition = rememberInfiniteTransition(label = "Rewrite working")
    // Phase sweeps linearly from 0 to 1 every 900 ms and restarts.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "Working dots",
    )
    // Background and padding come before size, so the drawing area is the 20 by 10 dp inside the
    // pill.
    Canvas(
        Modifier
            .background(background, RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 5.dp)
            .size(width = 20.dp, height = 10.dp),
    ) {
        // Each dot runs the same rise-and-fall wave, offset by 140 ms.
        repeat(3) { index ->
            val wave = (phase - index * (140f / 900f) + 1f) % 1f
            // Adding 1 before the modulo keeps wave non-negative for later dots. Lift rises over
            // the first 30% of the cycle (270 ms), falls over the next 35%, then rests. Example:
            // phase 0.1 for index 2 gives 0.1 - 0.311 + 1 = 0.789, so lift is 0. Wave 0.15 gives
            // lift 0.5 and alpha 0.65.
            val lift = if (wave < .30f) wave / .30f
                else if (wave < .65f) 1f - ((wave - .30f) / .35f)
                else 0f
            // Centers sit at 2, 10 and 18 dp, so dots of radius 2 fit the 20 dp width. Each center
            // rises from 7 dp to 4 dp at full lift.
            drawCircle(
                accent.copy(alpha = .3f + .7f * lift),
                radius = 2.dp.toPx(),
                center = Offset(
                    x = (2 + index * 8).dp.toPx(),
                    y = 7.dp.toPx() - 3.dp.toPx() * lift,
                ),
            )
        }
    }
}

enum class ExampleStage { Draft, Trigger, Working, Complete }

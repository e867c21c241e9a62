/*
 * Wraps screen content with a pull-to-refresh chip on non-desktop platforms, driven by one
 * Animatable holding the chip's downward offset in pixels. Pulls arrive in two ways: a
 * nested-scroll connection takes leftover downward scroll once the child list is at its top, and a
 * pointer modifier is handed to header content through LocalHeaderPullToRefreshModifier. On
 * release, both feed finishPullGesture, which either calls onRefresh and parks the chip at the
 * resting offset or slides it back. A LaunchedEffect on isRefreshing then keeps the chip at rest
 * while refreshing and hides it when refreshing ends. isTriggered covers the gap between the
 * callback and the caller switching isRefreshing on.
 */
package ru.jalretec.finkeeper.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalretec.finkeeper.util.isDesktop
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pixel thresholds for the chip offset: a release at or beyond the trigger starts a refresh, the
 * resting value is where the chip sits while refreshing, and the drag is clamped at the maximum.
 */
private val REFRESH_TRIGGER_DP = 72.dp
private val REFRESH_RESTING_DP = 58.dp
private val MAX_DRAG_DP = 108.dp
/**
 * Fraction of each downward finger movement passed to the chip, so a 50px drag moves it 29px;
 * upward movement that retracts the chip is applied at full size.
 */
private const val DRAG_RESISTANCE = 0.58f

/**
 * Default is the plain Modifier, so content outside the wrapper gets no pull gesture from it, and
 * neither does content on desktop, where the wrapper does not provide it.
 */
val LocalHeaderPullToRefreshModifier = compositionLocalOf<Modifier> { Modifier }

@Composable
fun PullToRefreshWrapper(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    enableNestedScroll: Boolean = true,
    content: @Composable () -> Unit,
) {
    // On desktop the content is shown as is: no chip, no nested-scroll handling, and no header
    // modifier is provided.
    if (isDesktop()) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
        return
    }

    val density = LocalDensity.current
    val refreshTriggerPx = with(density) { REFRESH_TRIGGER_DP.toPx() }
    val refreshRestingPx = with(density) { REFRESH_RESTING_DP.toPx() }
    val maxDragPx = with(density) { MAX_DRAG_DP.toPx() }
    // The chip is 44dp tall, so this -48dp base keeps it fully above the top edge when dragOffset
    // is 0; at the resting 58dp its top sits 10dp below the edge.
    val hiddenOffsetPx = with(density) { (-48).dp.toPx() }

    val scope = rememberCoroutineScope()
    // The gesture callbacks live in remembered objects, so they read the latest onRefresh and
    // isRefreshing through these states rather than the values captured at first composition.
    val currentOnRefresh = rememberUpdatedState(onRefresh)
    val currentIsRefreshing = rememberUpdatedState(isRefreshing)
    // Current chip offset in pixels, shared by both gesture paths, the refresh effect and the
    // drawing below; 0 means hidden.
    val dragOffset = remember { Animatable(0f) }
    // Set when a release passes the trigger, and cleared when the refresh ends or a 400ms timeout
    // finds it never started; while it is set, drags are ignored and the spinner shows.
    val isTriggered = remember { mutableStateOf(false) }
    // Было ли уже замечено isRefreshing = true, чтобы после окончания обновления убрать индикатор.
    val sawRefreshing = remember { mutableStateOf(false) }
    // Если в текущем жесте список уже прокрутился, остаток onPostScroll с available.y > 0 не тянет индикатор.
    val gestureConsumedUpwardScroll = remember { mutableStateOf(false) }

    // Restarted on each change of isRefreshing, so a refresh started from elsewhere also slides
    // the chip out to rest. The hide branch runs only when there is something to reset, so an
    // initial false with a hidden chip does nothing.
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) {
            sawRefreshing.value = true
            dragOffset.animateTo(refreshRestingPx)
        } else if (sawRefreshing.value || isTriggered.value || dragOffset.value > 0f) {
            sawRefreshing.value = false
            isTriggered.value = false
            dragOffset.animateTo(0f)
        }
    }

    // The state objects captured here survive recomposition, so only the pixel values, which
    // change with density, rebuild the connection.
    val nestedScrollConnection = remember(refreshTriggerPx, refreshRestingPx, maxDragPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only finger-driven scroll moves the chip; flings and other sources pass through
                // untouched.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Upward scroll while the chip is out but idle goes to retracting the chip before
                // the list scrolls.
                val consumedUpward = available.y < 0f &&
                    dragOffset.value > 0f &&
                    !currentIsRefreshing.value &&
                    !isTriggered.value
                if (consumedUpward) {
                    // Takes no more than the chip's offset: with available.y -30 and an offset of
                    // 20, toConsume is -20, the chip snaps to 0, and the remaining -10 reaches the
                    // list.
                    val toConsume = max(available.y, -dragOffset.value)
                    val target = max(dragOffset.value + toConsume, 0f)
                    // onPreScroll is not suspending, so snapTo runs in a launched coroutine; it
                    // takes over from any animation running on dragOffset.
                    scope.launch {
                        dragOffset.snapTo(target)
                    }
                    return Offset(0f, toConsume)
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                if (consumed.y > 0.5f) {
                    // Список сам прокрутился в этом жесте — запоминаем это до onPreFling/onPostFling.
                    gestureConsumedUpwardScroll.value = true
                    return Offset.Zero
                }
                // Once the list has scrolled in this gesture, or a refresh is pending or running,
                // leftover downward scroll is left to others.
                val suppressPull =
                    gestureConsumedUpwardScroll.value ||
                        currentIsRefreshing.value ||
                        isTriggered.value
                if (suppressPull) return Offset.Zero
                if (available.y > 0f) {
                    // Leftover downward scroll means the list is at its top. The chip moves by the
                    // damped amount, capped at maxDragPx, so 50px available adds 29px.
                    val pullAmount = available.y * DRAG_RESISTANCE
                    val newTarget = min(dragOffset.value + pullAmount, maxDragPx)
                    scope.launch {
                        dragOffset.snapTo(newTarget)
                    }
                    // Reports the whole available amount as consumed, including any part lost to
                    // resistance or the cap, so no parent scrolls from it.
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * The release of a nested-scroll drag arrives here; the flag is cleared for the next
             * gesture, and the chip is either triggered or sent back.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                gestureConsumedUpwardScroll.value = false
                finishPullGesture(
                    dragOffset,
                    refreshTriggerPx,
                    scope,
                    currentIsRefreshing,
                    isTriggered,
                    sawRefreshing,
                    currentOnRefresh,
                    refreshRestingPx,
                )
                // Returning zero leaves the whole velocity for the list to fling.
                return Velocity.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Cleared once more after the fling, so the next gesture starts unsuppressed.
                gestureConsumedUpwardScroll.value = false
                return Velocity.Zero
            }
        }
    }

    // Модификатор для шапки: вытягивание индикатора вертикальным жестом.
    val headerPullModifier = remember(refreshTriggerPx, maxDragPx) {
        // Keyed on the same pixel values, so the gesture detector restarts with the current
        // trigger and maximum.
        Modifier.pointerInput(refreshTriggerPx, maxDragPx) {
            // Слушаем только вертикальные жесты.
            detectVerticalDragGestures(
                onDragEnd = {
                    finishPullGesture(
                        dragOffset,
                        refreshTriggerPx,
                        scope,
                        currentIsRefreshing,
                        isTriggered,
                        sawRefreshing,
                        currentOnRefresh,
                        refreshRestingPx,
                    )
                },
                onDragCancel = {
                    if (!currentIsRefreshing.value && !isTriggered.value && dragOffset.value > 0f) {
                        // A cancelled drag never triggers a refresh; the chip just slides back
                        // over 200ms.
                        scope.launch { dragOffset.animateTo(0f, tween(200)) }
                    }
                },
                onVerticalDrag = { change, dragAmount ->
                    if (currentIsRefreshing.value || isTriggered.value) return@detectVerticalDragGestures
                    // Тянем вниз с сопротивлением либо возвращаем назад, пока индикатор выдвинут.
                    val dragDown = dragAmount > 0f
                    val pullingBack = dragOffset.value > 0f
                    if (dragDown || pullingBack) {
                        // Upward movement counts only while the chip is out and is not damped, so
                        // the chip can be pushed back to 0 but never below.
                        val delta =
                            if (dragDown) dragAmount * DRAG_RESISTANCE
                            else dragAmount
                        val newOffset =
                            (dragOffset.value + delta).coerceIn(0f, maxDragPx)
                        // Unlike the nested-scroll path, each step animates toward the new offset
                        // with a low-bouncy spring instead of snapping, and each new call takes
                        // over from the last.
                        scope.launch {
                            dragOffset.animateTo(
                                targetValue = newOffset,
                                animationSpec = spring(
                                    dampingRatio = Spring.DampingRatioLowBouncy,
                                    stiffness = Spring.StiffnessMediumLow,
                                ),
                            )
                        }
                    }
                },
            )
        }
    }

    // Reading dragOffset.value here makes this composable recompose on every change of the offset.
    val offsetPx = dragOffset.value
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Fraction of the trigger distance reached: with a 72px trigger, an offset of 36px gives 0.5,
    // which yields alpha 0.725 and scale 0.86 for the chip below.
    val progress = (offsetPx / refreshTriggerPx).coerceIn(0f, 1f)
    val isReady = progress >= 1f
    // The 2px margin keeps the chip from being drawn for a nearly closed offset.
    val showChip = offsetPx > 2f || isRefreshing || isTriggered.value

    Box(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (enableNestedScroll) {
                    Modifier.nestedScroll(nestedScrollConnection)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(LocalHeaderPullToRefreshModifier provides headerPullModifier) {
            content()
        }

        if (showChip) {
            val primary = MaterialTheme.colorScheme.primary
            val surface = MaterialTheme.colorScheme.surface
            // Once a release would trigger, or a refresh is running, the chip fill takes a primary
            // tint over surface, stronger in dark theme.
            val chipBase =
                if (isReady || isRefreshing) {
                    primary.copy(alpha = if (isDark) 0.22f else 0.14f)
                        .compositeOver(surface)
                } else {
                    surface
                }
            val chipBrush = Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = if (isDark) 0.16f else 0.55f)
                        .compositeOver(chipBase)
                        .copy(alpha = 0.96f),
                    chipBase.copy(alpha = 0.94f),
                ),
            )
            val chipBorderBrush = Brush.linearGradient(
                colors = listOf(
                    if (isReady || isRefreshing) primary.copy(alpha = 0.85f)
                    else Color.White.copy(alpha = if (isDark) 0.35f else 0.7f),
                    primary.copy(alpha = if (isReady || isRefreshing) 0.35f else 0.18f),
                ),
                start = Offset(0f, 0f),
                end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
            )

            // The chip slides down with the offset and fades in and grows with progress; alpha
            // reaches 1 at about 69% of the trigger. While a refresh is triggered or running it
            // stays fully opaque at full size.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, (hiddenOffsetPx + offsetPx).roundToInt()) }
                    .alpha(if (isRefreshing || isTriggered.value) 1f else (progress * 1.45f).coerceIn(0f, 1f))
                    .scale(if (isRefreshing || isTriggered.value) 1f else (0.72f + (0.28f * progress)))
                    .size(44.dp)
                    .shadow(
                        elevation = 8.dp,
                        shape = CircleShape,
                        ambientColor = Color.Black.copy(alpha = 0.35f),
                        spotColor = primary.copy(alpha = if (isReady || isRefreshing) 0.45f else 0.2f),
                    )
                    .clip(CircleShape)
                    .background(chipBrush)
                    .border(
                        width = 1.2.dp,
                        brush = chipBorderBrush,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Indeterminate spinner while a refresh is pending or running.
                if (isRefreshing || isTriggered.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = primary,
                        strokeWidth = 2.5.dp,
                    )
                } else {
                    // The arc grows from 5% to 85% of the circle and turns up to 240 degrees as
                    // the pull nears the trigger, taking the primary color once a release would
                    // trigger.
                    CircularProgressIndicator(
                        progress = { (progress * 0.85f).coerceIn(0.05f, 0.85f) },
                        modifier = Modifier
                            .size(22.dp)
                            .rotate(progress * 240f),
                        color = if (isReady) primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        strokeWidth = 2.5.dp,
                        trackColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
                    )
                }
            }
        }
    }
}

/**
 * Ends a pull from either gesture path. Nothing happens while a refresh is pending or running, or
 * when the chip is already at 0.
 */
private fun finishPullGesture(
    dragOffset: Animatable<Float, AnimationVector1D>,
    refreshTriggerPx: Float,
    scope: CoroutineScope,
    currentIsRefreshing: State<Boolean>,
    isTriggered: MutableState<Boolean>,
    sawRefreshing: MutableState<Boolean>,
    currentOnRefresh: State<() -> Unit>,
    refreshRestingPx: Float,
) {
    if (currentIsRefreshing.value || isTriggered.value) return
    when {
        // Threshold reached: the pull is marked as triggered and onRefresh is called at once.
        // sawRefreshing is cleared, but the refresh effect's hide branch still runs later because
        // isTriggered is set.
        dragOffset.value >= refreshTriggerPx -> {
            isTriggered.value = true
            sawRefreshing.value = false
            currentOnRefresh.value()
            scope.launch {
                dragOffset.animateTo(refreshRestingPx)
                // Gives the caller 400ms after the chip reaches rest to switch isRefreshing on; if
                // the refresh effect has already reset isTriggered, the chip is left alone.
                delay(400L)
                // Если обновление так и не началось, прячем индикатор.
                if (!currentIsRefreshing.value && isTriggered.value) {
                    isTriggered.value = false
                    dragOffset.animateTo(0f)
                }
            }
        }
        // Released short of the trigger: the chip slides back to 0.
        dragOffset.value > 0f -> {
            scope.launch { dragOffset.animateTo(0f) }
        }
    }
}

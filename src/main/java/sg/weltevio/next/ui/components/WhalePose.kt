/*
 * Builds the whale's pose for time t by layering, in a fixed order, the mood's baseline, idle sine
 * oscillations, motion overrides, prop overrides, an idle blink and finally the reaction, so later
 * steps override earlier ones. All work runs in the constructor, and the public fields hold the
 * result.
 */
package sg.weltevio.next.ui.components

import kotlin.math.PI
import kotlin.math.abs

/** Whale pose for one moment: the mood's baseline, its motion and prop animation, idle blinks
 *  and an optional reaction on top. */
internal class WhalePose(
    mood: WhaleMood,
    t: Double,
    /** Reaction progress 0..1, or null. */
    reaction: Double?,
) {
    /**
     * A null per-eye override falls back to the mood's shared eyes.
     */
    var eyesL: WhaleEyes = mood.eyesL ?: mood.eyes
    var eyesR: WhaleEyes = mood.eyesR ?: mood.eyes
    var mouth: WhaleMouth = mood.mouth
    var blush: Double = mood.blush
    var lookX: Double = mood.lookX
    var lookY: Double = mood.lookY
    var squash = 1.0
    var breath = 0.0
    var tail = 0.0
    var finR = 0.0
    var finL = 0.0
    var tilt = 0.0
    var lift = 0.0
    var spout = 0.0

    init {
        breath = kotlin.math.sin(2 * PI * t / 2.8)
        tail = kotlin.math.sin(2 * PI * t / 1.7) * 0.45
        finR = kotlin.math.sin(2 * PI * t / 2.8 + 1.0) * 0.15
        finL = kotlin.math.sin(2 * PI * t / 2.8) * 0.1
        when (mood.motion) {
            WhaleMood.Motion.WAVE -> {
                finL = -1.0 - kotlin.math.sin(2 * PI * t * 1.6) * 0.6
                tilt = kotlin.math.sin(2 * PI * t / 2.4) * 3
            }
            WhaleMood.Motion.SPOUT -> {
                // Spout plays only in the first 1.0 of each 2.6 cycle: t=3.1 gives s=0.5, spout 1
                // and lift 6, while t=4.0 gives s=1.4 and both stay 0.
                val s = t % 2.6
                spout = if (s < 1.0) kotlin.math.sin(PI * s) else 0.0
                lift = spout * 6
            }
            WhaleMood.Motion.SWAY -> tilt = kotlin.math.sin(2 * PI * t / 3.0) * 6
            WhaleMood.Motion.FLOAT -> {
                lift = 4 + kotlin.math.sin(2 * PI * t / 3.0) * 8
                tilt = kotlin.math.sin(2 * PI * t / 3.0 + 0.6) * 2
            }
            WhaleMood.Motion.BOUNCE -> {
                // Taking abs of the sine makes the hop repeat twice per 1.2 cycle, so lift spans
                // 0..20 and squash spans 0.96..1.04.
                val hop = abs(kotlin.math.sin(2 * PI * t / 1.2))
                lift = hop * 20
                squash = 1 + (hop - 0.5) * 0.08
            }
            WhaleMood.Motion.WINK -> {
                val w = t % 2.4
                eyesL = if (w < 1.2) WhaleEyes.HAPPY else WhaleEyes.OPEN
                finR = if (w < 1.2) -0.8 else 0.0
                tilt = if (w < 1.2) -4.0 else 0.0
            }
            WhaleMood.Motion.YAWN -> {
                val y = t % 5.0
                if (y >= 2.2 && y < 3.4) {
                    mouth = WhaleMouth.YAWN
                    eyesL = WhaleEyes.CLOSED
                    eyesR = WhaleEyes.CLOSED
                    squash = 1.04
                }
            }
        }
        // Props run after motion, so FLOWER or COFFEE replaces a WAVE fin and STAR replaces a
        // SPOUT spout, while the lift already derived from the old spout remains.
        when (mood.prop) {
            WhaleMood.Prop.FLOWER, WhaleMood.Prop.COFFEE ->
                finL = -0.9 + kotlin.math.sin(2 * PI * t / 2.8) * 0.08
            WhaleMood.Prop.STAR -> spout = 0.55 + kotlin.math.sin(2 * PI * t / 1.4) * 0.08
            WhaleMood.Prop.FISH -> {
                lookX = kotlin.math.sin(2 * PI * t / 4.2) * 9
                lookY = -8.0
            }
            else -> {}
        }
        // Brief periodic blink, offset per mood so moods don't blink in sync
        if (((t + mood.id.length) % 3.7) < 0.14) {
            // Only OPEN and WIDE eyes blink, so HAPPY or CLOSED eyes stay as they are.
            if (eyesL == WhaleEyes.OPEN || eyesL == WhaleEyes.WIDE) eyesL = WhaleEyes.BLINK
            if (eyesR == WhaleEyes.OPEN || eyesR == WhaleEyes.WIDE) eyesR = WhaleEyes.BLINK
        }
        // The reaction runs last. Spout can only grow and lift adds to the motion's lift, while
        // the other fields are replaced outright. At reaction 0.5, r=1, so lift gains 34 and spout
        // becomes 1.
        if (reaction != null) {
            val r = kotlin.math.sin(reaction * PI)   // 0→peak→0 over the reaction
            eyesL = WhaleEyes.HAPPY
            eyesR = WhaleEyes.HAPPY
            mouth = WhaleMouth.GRIN
            blush = 1.0
            spout = maxOf(spout, r)
            lift += r * 34
            finL = -1.4 * r
            finR = -1.0 * r
            squash = 1 + r * 0.06
            // A full sine over the reaction tilts one way in the first half and the other way in
            // the second, ending at 0.
            tilt = kotlin.math.sin(reaction * 2 * PI) * 5
        }
    }
}

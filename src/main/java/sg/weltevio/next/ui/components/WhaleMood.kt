/*
 * Defines the whale's moods as a fixed table of appearance data and lets callers pick one by id or
 * at random. Each entry sets eyes, mouth, blush, gaze offset, motion and prop, and any field it
 * leaves out takes the constructor default. The random pick skips one given id, so a caller can
 * avoid repeating the current mood.
 */
package sg.weltevio.next.ui.components

import kotlin.random.Random

/**
 * 鲸的一个面孔/状态 —— 与表现无关的纯数据。
 *
 * 每个心情只声明「长什么样」：眼型、嘴型、腮红、视线、一个动作把手和道具。
 */
data class WhaleMood(
    val id: String,
    /** 双眼共用的眼型；[eyesL]/[eyesR] 可分别给出单侧眼型。 */
    val eyes: WhaleEyes,
    val eyesL: WhaleEyes? = null,
    val eyesR: WhaleEyes? = null,
    val mouth: WhaleMouth,
    /** 腮红强度。 */
    val blush: Double = 0.5,
    /** 视线 X 偏移。 */
    val lookX: Double = 0.0,
    /** 视线 Y 偏移。 */
    val lookY: Double = 0.0,
    /** 动作把手。 */
    val motion: Motion,
    /** 道具类型（花、信封、气球、音符等）。 */
    val prop: Prop = Prop.NONE,
) {
    enum class Motion { WAVE, SPOUT, SWAY, FLOAT, BOUNCE, WINK, YAWN }

    /**
     * NONE is the default prop for moods that don't name one.
     */
    enum class Prop { NONE, FLOWER, LETTER, BALLOON, NOTES, FISH, BUBBLES, SPARKLES, HAIR_FLOWER, COFFEE, STAR }

    /**
     * byId returns null for a null or unknown id because every entry has a non-null id. random
     * drops the avoided id, so random("star") draws uniformly from the other 12 of the 13 entries,
     * while random(null) draws from all 13. The ifEmpty fallback to the first entry could only
     * apply if the table held just the avoided mood.
     */
    companion object {
        const val REACTION_SECONDS: Double = 0.9

        /**
         * Ids here are unique, so byId matches at most one entry. The first entry ("hello") is
         * also the fallback in random. The wink entry sets only eyesL, so its right eye keeps the
         * shared OPEN eyes.
         */
        val all: List<WhaleMood> = listOf(
            WhaleMood("hello",     WhaleEyes.OPEN,     mouth = WhaleMouth.SMILE,   motion = Motion.WAVE),
            WhaleMood("spout",     WhaleEyes.HAPPY,    mouth = WhaleMouth.GRIN,    blush = 0.6, motion = Motion.SPOUT),
            WhaleMood("flower",    WhaleEyes.OPEN,     mouth = WhaleMouth.SMALL,   blush = 0.95, lookX = 7.0, lookY = 2.0, motion = Motion.SWAY,  prop = Prop.FLOWER),
            WhaleMood("letter",    WhaleEyes.WIDE,     mouth = WhaleMouth.O,       blush = 0.4,  lookX = 7.0, lookY = -5.0, motion = Motion.FLOAT, prop = Prop.LETTER),
            WhaleMood("balloon",   WhaleEyes.OPEN,     mouth = WhaleMouth.SMILE,    lookX = -6.0, lookY = -6.0, motion = Motion.FLOAT, prop = Prop.BALLOON),
            WhaleMood("song",      WhaleEyes.CLOSED,   mouth = WhaleMouth.O,       blush = 0.6,  motion = Motion.SWAY,   prop = Prop.NOTES),
            WhaleMood("fish",      WhaleEyes.WIDE,     mouth = WhaleMouth.SMILE,   blush = 0.6,  motion = Motion.FLOAT,  prop = Prop.FISH),
            WhaleMood("bubbles",   WhaleEyes.OPEN,     mouth = WhaleMouth.O,        lookY = -6.0, motion = Motion.FLOAT,  prop = Prop.BUBBLES),
            WhaleMood("excited",   WhaleEyes.TIGHT,    mouth = WhaleMouth.GRIN,    blush = 0.8,  motion = Motion.BOUNCE, prop = Prop.SPARKLES),
            WhaleMood("wink",      WhaleEyes.OPEN, eyesL = WhaleEyes.HAPPY, mouth = WhaleMouth.GRIN, blush = 0.6, motion = Motion.WINK),
            WhaleMood("hairFlower", WhaleEyes.HAPPY,   mouth = WhaleMouth.SMILE,   blush = 0.85, motion = Motion.SWAY, prop = Prop.HAIR_FLOWER),
            WhaleMood("coffee",    WhaleEyes.OPEN,     mouth = WhaleMouth.SMALL,   blush = 0.4,  lookX = -6.0, lookY = 4.0,  motion = Motion.YAWN,  prop = Prop.COFFEE),
            WhaleMood("star",      WhaleEyes.OPEN,     mouth = WhaleMouth.SMALL,   blush = 0.5,  lookX = 0.0,  lookY = -9.0, motion = Motion.FLOAT,   prop = Prop.STAR),
        )

        /** 按 id 查找。 */
        fun byId(id: String?): WhaleMood? = all.firstOrNull { it.id == id }

        /** @return 一个随机心情，避开 [avoiding]；若没有其它可选则返回第一个。 */
        fun random(avoiding: String?, random: Random = Random.Default): WhaleMood =
            all.filter { it.id != avoiding }.ifEmpty { listOf(all[0]) }.random(random)
    }
}

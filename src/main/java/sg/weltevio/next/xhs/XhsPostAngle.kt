/*
 * Lists the five post angles with a display label, emoji, hint and weight; recommended draws one
 * angle with probability equal to its weight divided by the weight total.
 */
package sg.weltevio.next.xhs

import kotlin.random.Random

/**
 * 小红书笔记的发帖角度。
 */
enum class XhsPostAngle(
    val label: String,
    val emoji: String,
    /** 一句话说这类笔记专门露出什么 */
    val hint: String,
    /** 「试试生成一篇」随机时的抽取权重，总和 100 */
    val recommendationWeight: Int,
) {
    APP_PICK("安利日记App", "📱",
        "最直接：在找日记 App 的人最多，也最容易被搜到",
        40),
    HABIT("我的碎碎念习惯", "✍️",
        "讲自己怎么记录，顺带带出 App，看起来不像广告",
        25),
    HEALING("治愈 · 独处", "🌿",
        "情绪向，写给一个人的晚上，适合睡前发",
        18),
    CROWD("学生党 / 打工人", "🎒",
        "人群向，标题带人群词更容易推给同类人",
        12),
    KINDRED("找同频的人", "💌",
        "讲写完会收到信封、被点亮的体验，这是它最不一样的地方",
        5);

    companion object {
        /** 带权重随机一个角度 */
        fun recommended(random: Random = Random.Default): XhsPostAngle {
            val total = entries.sumOf { it.recommendationWeight }
            // pick falls in 0 until total. Walking entries and subtracting weights, pick 70 passes
            // APP_PICK (70 ≥ 40, leaves 30) and HABIT (leaves 5), then 5 < 18 returns HEALING.
            var pick = random.nextInt(total)
            for (angle in entries) {
                if (pick < angle.recommendationWeight) return angle
                pick -= angle.recommendationWeight
            }
            // Reached only if the loop returns nothing, which positive weights rule out.
            return APP_PICK
        }
    }
}

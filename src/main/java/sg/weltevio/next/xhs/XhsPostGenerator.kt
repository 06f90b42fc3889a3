package sg.weltevio.next.xhs

import kotlin.random.Random

/**
 * 生成小红书图文。
 *
 * 把文案拆成几个词池分别抽取再拼装，同时给标签加一组扩充词池，
 * 本地拼装，不调用网络。
 */
object XhsPostGenerator {

    /** 该角度是否是「清单型」 */
    fun isListStyle(angle: XhsPostAngle): Boolean = angle in listPools

    /** 用当前随机状态生成全新一条 */
    fun generate(angle: XhsPostAngle, random: Random = Random.Default): XhsPost {
        val pool = listPools[angle]
        if (pool != null) {
            val title = pool.titles.random(random)
            // 清单型没有风格区分，flavor 固定 0
            return XhsPost(
                angle = angle,
                title = XhsBrandGuard.scrub(title),
                body = XhsBrandGuard.scrub(composeListBody(pool, random)),
                tags = buildTags(pool.coreTags, pool.extraTags, random),
                flavor = 0,
            )
        }
        // An angle missing from listPools must have a storyPools entry, or getValue throws.
        val templates = storyPools.getValue(angle)
        // 先选风格，再在风格内抽标题和各段正文
        val flavor = random.nextInt(templates.flavors.size)
        val chosen = templates.flavors[flavor]
        val title = chosen.titles.random(random)
        return XhsPost(
            angle = angle,
            title = XhsBrandGuard.scrub(title),
            body = XhsBrandGuard.scrub(composeStoryBody(chosen, random)),
            tags = buildTags(templates.coreTags, templates.extraTags, random),
            flavor = flavor,
        )
    }

    /**
     * 重新生成一条**和上一条不同**的。
     * 最多重试 8 次，仍未命中就直接返回一条新生成的。
     */
    fun regenerate(previous: XhsPost, random: Random = Random.Default): XhsPost {
        repeat(8) {
            val next = generate(previous.angle, random)
            // 标题和正文都不同才算换了一条
            if (next.title != previous.title && next.body != previous.body) return next
        }
        // After eight misses, this result may still equal previous.
        return generate(previous.angle, random)
    }

    /** 只换标题：重新抽一个与当前不同的，正文和标签保持不变 */
    fun rerollTitle(post: XhsPost, random: Random = Random.Default): XhsPost {
        val titles = titlesOf(post.angle, post.flavor)
        val candidates = titles.filter { it != post.title }
        // 过滤后为空时退回全部候选
        val pool = candidates.ifEmpty { titles }
        return post.copy(title = XhsBrandGuard.scrub(pool.random(random)))
    }

    /** 取某角度（指定风格）的标题候选；故事型读对应风格，清单型忽略 flavor */
    private fun titlesOf(angle: XhsPostAngle, flavor: Int): List<String> =
        listPools[angle]?.titles
            ?: storyPools.getValue(angle).flavors[flavor.coerceIn(0, storyPools.getValue(angle).flavors.lastIndex)].titles

    // ---- 内部拼装 ----

    /**
     * 清单型。
     * 结构：钩子句 → 转场 → 【3 条随机挑的功能点】 → 感受 → 落点。
     * 功能点每次随机抽 3 条，按功能顺序排列。
     */
    private fun composeListBody(pool: ListPool, random: Random): String {
        val hook = pool.hooks.random(random)
        val transition = pool.transitions.random(random)
        // Sorting by ordinal after sampling keeps the three picks in feature order; with fewer
        // than three features, all are used.
        val features = pool.features.shuffled(random).take(3).sortedBy { it.ordinal }
        val feeling = pool.feelings.random(random)
        val closing = closings.random(random)
        return buildString {
            append(hook).append("\n\n")
            append(transition).append('\n')
            features.forEach { append(it.line).append('\n') }
            append('\n').append(feeling).append("\n\n").append(closing)
        }
    }

    /**
     * 故事型：从所选风格的词池里各抽一段，拼成一篇短笔记。
     */
    private fun composeStoryBody(t: StoryFlavor, random: Random): String = buildString {
        append(t.openings.random(random)).append("\n\n")
        append(t.middles.random(random)).append("\n\n")
        append(t.kickers.random(random)).append('\n')
        append(closings.random(random))
    }

    /**
     * 标签 = 必带核心标签 + 从扩充池随机挑 2~4 个，去重。
     */
    private fun buildTags(core: List<String>, extra: List<String>, random: Random): List<String> {
        // nextInt's upper bound is exclusive, so 2 to 4 extras are taken; distinct can leave fewer
        // tags, with core ones first.
        val picked = extra.shuffled(random).take(random.nextInt(2, 5))
        return (core + picked).distinct()
    }
}

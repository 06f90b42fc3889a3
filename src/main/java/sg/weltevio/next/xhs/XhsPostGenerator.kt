/*
 * Builds a post for an angle entirely from in-memory string pools. APP_PICK is in listPools and is
 * assembled as hook, transition, three features, feeling and closing. The other four angles come
 * from storyPools, where a flavor is chosen first and then an opening, middle and kicker are drawn
 * from it. Titles and bodies pass through XhsBrandGuard.scrub, but tags do not. regenerate repeats
 * generate, while rerollTitle goes through titlesOf with the flavor stored in the post, so a new
 * title stays within the same title set.
 */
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
        // listPools is checked first, so an angle present in both maps would always be treated as
        // list style.
        val pool = listPools[angle]
        if (pool != null) {
            // random on a list throws NoSuchElementException when the list is empty, so every pool
            // needs at least one title.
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
        // getValue throws NoSuchElementException for an angle missing from both maps. Today
        // APP_PICK is in listPools and HABIT, HEALING, CROWD and KINDRED are in storyPools, so
        // every enum entry resolves.
        val templates = storyPools.getValue(angle)
        // 先选风格，再在风格内抽标题和各段正文
        val flavor = random.nextInt(templates.flavors.size)
        val chosen = templates.flavors[flavor]
        val title = chosen.titles.random(random)
        // Tags come from the pool's shared core and extra lists, not from the flavor, so both
        // CROWD voices draw from the same tag pool.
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
        // A candidate counts as new only if both title and body differ. With APP_PICK's 8 titles,
        // about one draw in eight repeats the title, so eight attempts nearly always find one.
        repeat(8) {
            val next = generate(previous.angle, random)
            // 标题和正文都不同才算换了一条
            if (next.title != previous.title && next.body != previous.body) return next
        }
        // After eight rejected candidates, a ninth generation is returned unchecked, so it can
        // still match previous in title or body.
        return generate(previous.angle, random)
    }

    /** 只换标题：重新抽一个与当前不同的，正文和标签保持不变 */
    fun rerollTitle(post: XhsPost, random: Random = Random.Default): XhsPost {
        // The stored flavor selects the title list. titlesOf clamps it with coerceIn, so an
        // out-of-range flavor falls back to the first or last flavor instead of throwing.
        val titles = titlesOf(post.angle, post.flavor)
        // Dropping the current title guarantees a change whenever the list holds another distinct
        // title.
        val candidates = titles.filter { it != post.title }
        // 过滤后为空时退回全部候选
        val pool = candidates.ifEmpty { titles }
        // copy keeps angle, body, tags and flavor, so only the title changes.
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
        // Each part is drawn independently from its own list. closings is shared by list and story
        // posts.
        val hook = pool.hooks.random(random)
        val transition = pool.transitions.random(random)
        // shuffled then take(3) gives three distinct features, and sortedBy ordinal puts them in
        // XhsFeature declaration order regardless of draw order. With the six features in
        // APP_PICK's pool there are 20 possible sets, and a pool with fewer than three features
        // gives fewer lines.
        val features = pool.features.shuffled(random).take(3).sortedBy { it.ordinal }
        val feeling = pool.feelings.random(random)
        val closing = closings.random(random)
        // The layout is hook, blank line, transition, one line per feature, blank line, feeling,
        // blank line, closing. Each feature line ends with its own newline, so the single '\n'
        // before feeling is what makes the blank line.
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
        // Openings, middles and kickers may contain their own line breaks. Paragraphs are
        // separated by blank lines, but kicker and closing sit on consecutive lines, unlike the
        // list layout.
        append(t.openings.random(random)).append("\n\n")
        append(t.middles.random(random)).append("\n\n")
        append(t.kickers.random(random)).append('\n')
        append(closings.random(random))
    }

    /**
     * 标签 = 必带核心标签 + 从扩充池随机挑 2~4 个，去重。
     */
    private fun buildTags(core: List<String>, extra: List<String>, random: Random): List<String> {
        // nextInt(2, 5) excludes 5, so 2 to 4 extra tags are requested, and take caps that at the
        // pool size.
        val picked = extra.shuffled(random).take(random.nextInt(2, 5))
        // Core tags come first and distinct keeps first occurrences, so core tags are always kept
        // in order and a repeated pick is dropped. For example, 2 core tags plus 3 picks gives 5
        // tags, or 4 if one pick repeats a core tag.
        return (core + picked).distinct()
    }
}

/** 评论区名字留言 */
private val closings = listOf(
    "名字放评论区了，自己翻👇",
    "怕限流不写名字，评论区见",
    "想要的评论区问我，看到都回",
    "名字在评论里，翻一下就有",
    "你们碎碎念都记在哪？评论区聊聊",
    "同款用户举个手，名字在评论区",
    "扣 1 我把名字回给你",
    "名字不敢写正文里，评论区补",
)

/** 清单式帖子的字符串池（按角度） */
private val listPools = mapOf(
    XhsPostAngle.APP_PICK to ListPool(
        listOf(
            "想找日记App？用这个！",
            "这个碎碎念App不错啊！",
            "终于找到顺手的日记App了",
            "日记App别乱找了，就它",
            "换了七八个日记App，留下了这个",
            "谁懂啊，这个日记App好戳我",
            "碎碎念App｜安静、好写、有回应",
            "求日记App的看过来👀",
        ),
        listOf(
            "之前一直在找一个能随手写点什么的 App，要么太像笔记软件，要么社交味太重，试了一圈都没留下。",
            "问个问题：你们平时的碎碎念都写在哪？备忘录？微信文件传输助手？我以前也是，直到换了这个。",
            "评论区老有人问我日记写在哪，今天统一回答一下（名字在评论区）。",
            "找日记 App 找了很久，要求其实不高：干净、能配图、别太吵。最后留下的是这个。",
            "手机里日记 App 装了又删，能留下来的真的没几个，这个是目前用得最久的。",
        ),
        listOf(
            "先说它戳我的几点👇",
            "用了一个多月，说说为什么留下它：",
            "简单讲一下它长什么样：",
            "把我觉得好用的地方列一下：",
        ),
        listOf(
            "最喜欢的是那种「写了有人接住」的感觉，不热闹，但刚刚好。",
            "它不催你打卡，也不推一堆东西给你，想写就写，不想写它也不吵。",
            "说不上多惊艳，但就是每天会想打开写两句的那种。",
            "用下来的感受是：安静，但不孤单。",
        ),
        listOf(
            XhsFeature.WRITE,
            XhsFeature.PRIVACY,
            XhsFeature.ENVELOPE,
            XhsFeature.PULL,
            XhsFeature.EXPORT,
            XhsFeature.FREE_PRO,
        ),
        listOf("#日记App", "#App推荐"),
        listOf("#碎碎念", "#记录生活", "#宝藏App", "#小众App", "#写日记", "#日记软件", "#好用的App"),
    ),
)

/** 故事式帖子的字符串池（按角度），CROWD 分打工人 / 学生党两种口吻 */
private val storyPools = mapOf(
    XhsPostAngle.HABIT to StoryPool(
        listOf(
            "把碎碎念从备忘录搬出来了",
            "不发朋友圈以后我在这碎碎念",
            "想记啥记啥的一个地方",
            "写了 37 天碎碎念，有点上头",
            "备忘录碎碎念党有救了",
            "一个只给自己看的小世界",
            "碎碎念终于有地方放了",
            "每天睡前打两行字，停不下来",
        ),
        listOf(
            "备忘录里攒了两百多条碎碎念\n发出去怕被看到，删了又舍不得",
            "以前碎碎念全发朋友圈分组\n分着分着就不想发了",
            "微信文件传输助手：我的日记本\n用了三年才觉得不对劲",
            "不是什么正经日记\n就是排队的时候、睡前，随手打两行",
            "有段时间脑子里话特别多\n没地方说，就开始每天记一点",
            "今天翻到去年这时候写的东西\n才发现原来我真的记了一整年",
        ),
        listOf(
            "现在换了个地方写\n不用排版，打完就发，能塞几张图\n每条可以选只给自己看，所以什么都敢写",
            "它有个地方我很吃：写完会随机收到别人写的碎碎念\n像拆信一样一封一封看\n有时候比我自己写的还戳",
            "写多了会按主题攒成合集\n「深夜碎碎念」「通勤观察」这种\n翻起来像翻自己的杂志",
            "主题色能换，还有深色模式\n晚上关灯写不刺眼\n对我这种睡前写的人太重要了",
            "写完直接选：公开 / 私密 / 只给几个人看\n不用再纠结「这条要不要发」\n先写了再说",
            "能导出成带照片的 PDF（会员功能）\n以后就算哪天不用了也搬得走\n这点让我敢往里面写",
        ),
        listOf(
            "说不上多惊艳，就是每天会想打开",
            "不写反而有点空，就这样",
            "翻回去看几个月前写的，笑死，还是那个我",
            "反正比发朋友圈自在多了",
            "不催打卡不推东西，想写就写，很舒服",
            "上头程度：排队都在写🤦",
        ),
        listOf("#碎碎念", "#记录生活"),
        listOf(
            "#想记啥记啥", "#日常碎碎念", "#小众APP", "#宝藏APP", "#日记", "#随手记",
            "#内心世界的日常叨叨", "#文字记录",
        ),
    ),

    XhsPostAngle.HEALING to StoryPool(
        listOf(
            "一个人的晚上，我在这里碎碎念",
            "情绪没处放的时候就写这里",
            "深夜碎碎念，居然有人回",
            "不想跟熟人说的话，都写在这了",
            "把不开心写给陌生人看",
            "发现一个可以安心碎碎念的地方",
            "凌晨一点，写完好多了",
            "今天不开心，写了三百字",
        ),
        listOf(
            "有些话不想跟身边的人说\n又不想憋着",
            "情绪上头的时候我不发朋友圈\n（发了还得删）",
            "一个人住以后\n晚上总有一段特别安静的时间",
            "今天不开心，写了三百字\n写完发现没那么难受了",
            "凌晨一点半，睡不着\n打开它打了几行字",
            "不想被认识的人看到\n又想被谁看到一下\n很矛盾吧，但就是这样",
        ),
        listOf(
            "写在一个没人认识我的地方\n每条能选只给自己看\n所以什么都敢写，包括很丢脸的那种",
            "写完过一会儿会收到一封陌生人的碎碎念\n不是回复我，就是刚好也在写\n有一次看完直接哭了🥲",
            "有人看到会「点亮」一下\n没有评论，没有寒暄\n就一个小小的亮，够了",
            "深色模式关灯写刚刚好\n写完关掉睡觉\n第二天不用面对任何人的反应",
            "没有点赞数，没有评论区\n写了就写了\n这点比发朋友圈轻松一百倍",
            "点亮之后可以匿名聊两句\n不加好友，不知道对方是谁\n聊完各自回去睡觉",
        ),
        listOf(
            "写下来真的会好一点，亲测",
            "不是被治愈，就是有地方放了",
            "以前憋着，现在写着，好像也没那么难",
            "反正比半夜给前任发消息强🐶",
            "写完关掉，睡觉，明天再说",
            "一个人也可以过得挺好的，大概",
        ),
        listOf("#治愈", "#独处"),
        listOf(
            "#碎碎念", "#情绪记录", "#树洞", "#一个人的生活", "#深夜碎碎念", "#i人日常",
            "#内心世界的日常叨叨", "#小众APP",
        ),
    ),

    XhsPostAngle.CROWD to StoryPool(
        listOf(
            StoryFlavor(
                listOf(
                    "打工人的碎碎念时间",
                    "上班摸鱼写碎碎念被治愈了",
                    "通勤路上打两行字，一天就完整了",
                    "i人打工人的树洞",
                    "有同事的朋友圈不能发，写这里",
                    "下班后不想说话，只想写",
                    "打工人也需要一个地方发疯",
                ),
                listOf(
                    "白天上班对着电脑\n晚上回家不想说话",
                    "通勤一小时\n以前全用来刷短视频",
                    "上班的委屈不能发朋友圈\n（同事都在）",
                    "i人的一天：上班不说话，下班更不想说\n但脑子里全是话",
                    "下班路上想了一堆\n到家就忘，有点可惜",
                ),
                listOf(
                    "现在改成写几句今天的事\n地铁上打完就发\n可见范围选陌生人可见，同事看不到",
                    "写完会收到别的打工人写的东西\n很多也是在加班、在赶 ddl\n看完会觉得大家都在撑着，挺好的",
                    "不用排版不用发得好看\n就是一个只属于自己的小角落\n想写啥写啥",
                    "会员要钱，但看几个视频就能白嫖\n打工人精打细算\n（我到现在没花过钱）",
                    "午休十分钟打两行\n写完关掉继续干活\n晚上再看有没有人点亮",
                ),
                listOf(
                    "打工人的情绪总得有地方放",
                    "一天里其实有很多小事值得记，以前没留意",
                    "反正比刷短视频到两点强",
                    "下班后的第一件事：写两行",
                    "记的都是屁事，但是我的屁事🐶",
                    "同款打工人举个手",
                ),
            ),
            StoryFlavor(
                listOf(
                    "宿舍熄灯后我在这写日记",
                    "期末周靠写碎碎念撑着",
                    "学生党用了半年的记录app",
                    "宿舍里唯一属于我的角落",
                    "考研人的碎碎念时间",
                    "熄灯后的十分钟是我的",
                ),
                listOf(
                    "宿舍熄灯以后睡不着\n以前刷手机到两点",
                    "期末周压力大到想哭\n没地方说",
                    "室友都睡了\n我还有一堆话没地方说",
                    "上课记的笔记不多\n碎碎念倒是记了一堆",
                    "班群、年级群、老乡群\n哪个都不能发真心话",
                ),
                listOf(
                    "深色模式熄灯后写不亮\n室友不知道我在干嘛\n以为我在跟对象聊天🤭",
                    "会员要钱，但看几个视频就能白嫖\n学生党狂喜\n（我到现在没花过钱）",
                    "考研那阵每天写一段\n现在翻回去\n原来那么难的日子也过来了",
                    "写完会收到别人写的\n很多也是在赶 ddl 的学生\n看完会觉得不是我一个人在熬",
                    "可见范围能选陌生人可见\n同学、同班群里的人都看不到\n所以什么都敢写",
                ),
                listOf(
                    "反正比刷短视频到两点强",
                    "记的都是屁事，但是我的屁事🐶",
                    "期末周的救命稻草，之一",
                    "熄灯后的十分钟，是我的",
                    "同款学生党举个手",
                    "一天里其实有很多小事值得记，以前没留意",
                ),
            ),
        ),
        listOf("#打工人日常", "#学生党"),
        listOf(
            "#碎碎念", "#i人日常", "#下班后的生活", "#宿舍日常", "#通勤日常",
            "#宝藏APP", "#小众APP", "#防视奸",
        ),
    ),

    XhsPostAngle.KINDRED to StoryPool(
        listOf(
            "写日记还能遇到同频的人？",
            "陌生人给我写了一封信",
            "不聊天不加好友，只是同频",
            "写完会有人「接住」你",
            "在这遇到了跟我想的一样的人",
            "第一次被陌生人点亮",
            "一个 i 人的轻社交",
            "我的碎碎念被谁看到了",
        ),
        listOf(
            "我一直觉得写东西最好的状态是\n有人看，但不是熟人",
            "第一次收到「同频」信封的时候愣了一下\n原来真的有人和我想的一样",
            "不是交友软件\n不用看脸不用尬聊",
            "现实里很难遇到聊得来的人\n在这里至少不用先看脸",
            "有段时间很想找个能说话的人\n又不想社交",
            "i人的社交需求：\n想被理解，但别跟我说话",
        ),
        listOf(
            "玩法很简单：写自己的碎碎念\n然后会收到别人的\n觉得戳心可以点亮，对方会知道",
            "点亮以后能匿名聊几句\n不加好友，不看头像\n聊完各回各的",
            "还有个「拉一拉」\n随机翻到陌生人的日记\n很上头，有时候一翻半小时",
            "收到的信封不是回复我\n是刚好也在写差不多的事\n这种「巧了」的感觉很奇妙",
            "没有点赞数，没有粉丝\n所以没人在表演\n写的都是真的",
            "写完选公开，等一会儿\n会有陌生人拆开看\n有人点亮，就知道被看见了",
        ),
        listOf(
            "有个人回我「我也是」\n就这三个字，我看了好几遍",
            "遇到同频的人不容易，这里概率大一点",
            "小众到没什么人知道，私心不想它火🤦",
            "没有人认识我，但有人懂我，够了",
            "i人友好，亲测",
            "找同频的人，靠文字比靠脸靠谱",
        ),
        listOf("#同频", "#找同频的人"),
        listOf(
            "#碎碎念", "#i人日常", "#陌生人", "#轻社交", "#树洞", "#小众APP", "#匿名",
            "#内心世界的日常叨叨",
        ),
    ),
)

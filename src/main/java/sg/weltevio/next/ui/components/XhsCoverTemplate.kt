/*
 * Catalogs cover templates as enum entries, each with a display label, the family it belongs to
 * and a one-line style blurb. The wildcard import lets entries name their family without
 * qualification. Entries are declared grouped by family, and byFamily keeps that declaration order
 * in what it returns.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.ui.components.XhsCoverFamily.*

/** 封面模板目录：按族分组，每个模板带名称和一句样式描述。 */
enum class XhsCoverTemplate(val label: String, val family: XhsCoverFamily, val blurb: String) {
    /* ── 手写便签 ── */
    STICKY_NOTE("便利贴", HAND, "米色纸面 + 歪一点的奶黄便利贴，手写大字"),
    WASHI_CORNERS("和纸胶带", HAND, "白卡片四角贴上花色胶带，浅蓝底"),
    TORN_STRIP("撕纸条", HAND, "珊瑚橙底，横着撕下来的一条白纸写字"),
    HIGHLIGHTER("荧光笔", HAND, "白纸黑字，每行下面一道黄色荧光笔"),
    DOT_JOURNAL("点阵手账", HAND, "点阵纸 + 毛笔字，最后一行红色波浪线"),
    SCRAP_COLLAGE("拼贴", HAND, "三张不同颜色的纸片叠在一起，字写在最上面那张"),
    PIN_BOARD("软木板", HAND, "软木板上钉着一张白卡片，红色图钉"),

    /* ── 纸张 ── */
    NOTEBOOK_LINED("横线本", PAPER, "蓝色横线 + 红色页边线，右上角写今天日期"),
    GRID_PAPER("方格纸", PAPER, "方格纸黑体大字，左上角一个红色「亲测」章"),
    POLAROID("拍立得", PAPER, "白色拍立得相框，相片区是暖色渐变，下面手写日期"),
    INDEX_CARD("索引卡", PAPER, "绿底 + 红蓝线索引卡，顶上一枚红图钉"),
    NEWSPRINT("报纸标题", PAPER, "米白报纸质感，老宋体大标题，上下双线"),
    TYPEWRITER("打字机", PAPER, "等宽字体 + 提示符，像终端里敲出来的一句话"),

    /* ── 大字海报 ── */
    POSTER_BLACK("黑白海报", POSTER, "白底黑字左对齐，顶部一条红色粗条"),
    MAGAZINE_RED("红底杂志", POSTER, "小红书红满版，白色大字 + 细白框"),
    BIG_NUMBER("数字徽章", POSTER, "左上一个大大的「3 个理由」，标题在下面"),
    YELLOW_BLOCK("黄底黑字", POSTER, "亮黄底 + 黑色硬阴影方框，漫画感"),
    SPLIT_HALF("上下分色", POSTER, "上半深绿放大字，下半米色放引导"),
    OUTLINE_STROKE("描边大字", POSTER, "珊瑚底，白字黑描边，很跳"),
    DIAGONAL_STICKER("斜贴纸", POSTER, "条纹底上一张斜着的粉色白边贴纸"),
    MIXED_SIZE("大小混排", POSTER, "前半句小字做引子，后半句超大字"),
    SUNSET_BANDS("日落色带", POSTER, "六条暖色横带渐变，白色大字带影子"),

    /* ── 极简 ── */
    MINIMAL_BAR("极简竖条", CLEAN, "纯白，一条红色竖条 + 左对齐黑体"),
    MINIMAL_DOT("极简圆点", CLEAN, "宋体居中，上面一个红点，下面一根细线"),
    QUOTE_MARKS("引号", CLEAN, "一对红色大引号把这句话夹在中间"),
    SERIF_ELEGANT("宋体留白", CLEAN, "灰绿底 + 细边框 + 明朝体，安静"),
    TOP_LEFT_HEADLINE("左上标题", CLEAN, "标题顶在左上，底部小字和页码"),
    SOFT_GRADIENT("奶油渐变", CLEAN, "桃粉到薰衣草渐变，中间一张半透明白卡"),

    /* ── 深色 ── */
    DARK_MODE("深色模式", DARK, "近黑底白字，最后一行红色下划线"),
    DARK_NEON("霓虹描边", DARK, "深蓝网格底，薄荷色发光大字"),
    DARK_GRADIENT("夜色渐变", DARK, "紫到深蓝的夜空，撒一点星星，手写暖白字"),
    CHALKBOARD("黑板", DARK, "木框黑板，粉笔字 + 粉笔下划线"),

    /* ── 对话手机 ── */
    SPEECH_BUBBLE("对话气泡", CHAT, "一个大白气泡写这句话，右下角绿色小气泡回应"),
    CHAT_THREAD("聊天记录", CHAT, "像聊天截图：有人问记在哪，你回了这句"),
    PHONE_FRAME("手机屏", CHAT, "一台手机的屏幕里，像备忘录一样写着这句话"),

    /* ── 贴纸角标 ── */
    EMOJI_CLUSTER("表情簇", STICKER, "字在中间，周围散着一圈表情贴纸"),
    CORNER_LABELS("角标", STICKER, "左上「亲测」右上「码住」，底下「安卓 iOS 都有」"),
    TAPE_LABEL("标签机", STICKER, "每一行都像标签机打出来的黑底白字条"),
    ROUND_STAMP("圆章", STICKER, "宋体大字，右下角盖一个「亲测好用」红圆章"),
    CHECKLIST("清单", STICKER, "标题下面三个打勾的清单项"),
    BLOB_SHAPES("色块拼接", STICKER, "几个大大的马卡龙色圆，黑体字压在上面");

    companion object {
        /**
         * Returns one family's templates, or the whole catalog when family is null. Filtering
         * keeps declaration order, so byFamily(DARK) gives the four entries from DARK_MODE to
         * CHALKBOARD. A family with no templates would yield an empty list rather than fail.
         */
        fun byFamily(family: XhsCoverFamily?): List<XhsCoverTemplate> = when (family) {
            // A null family means no filtering, so all 41 entries come back.
            null -> XhsCoverTemplate.entries
            else -> XhsCoverTemplate.entries.filter { it.family == family }
        }
    }
}

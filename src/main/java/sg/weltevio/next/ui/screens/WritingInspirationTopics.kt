/*
 * Defines the fixed, ordered set of writing prompts that screens in this package read from one
 * top-level list. Each entry pairs a string id with a short title, a question for the user to
 * answer and a soft background tint. The list is built once as a read-only Kotlin List, so every
 * reader sees the same entries in the same order.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * The list holds twenty entries, in the order any code iterating or indexing it will see them:
 * index 0 is the food topic and index 19 is the small_win topic. Every id here is distinct, so an
 * id can serve as a lookup key, and new entries need to keep it that way. Tints are not unique,
 * since outside and slack share the same value. Each Color is given as a 0xAARRGGBB long, and
 * every entry uses FF in the alpha byte, so each tint is fully opaque.
 */
val writingInspirationTopics = listOf(
    WritingInspirationTopic(
        id = "food",
        title = "吃点好的",
        question = "今天吃到什么好吃的？",
        tint = Color(0xFFF8EEDC)
    ),
    WritingInspirationTopic(
        id = "vent",
        title = "有点想吐槽",
        question = "今天碰到什么想吐槽的事？",
        tint = Color(0xFFF4E7EB)
    ),
    WritingInspirationTopic(
        id = "outside",
        title = "路上的小事",
        question = "今天路上碰到了什么小事？",
        tint = Color(0xFFE7EEE4)
    ),
    WritingInspirationTopic(
        id = "friends",
        title = "和朋友聊聊",
        question = "刚和朋友聊到什么有意思的事？",
        tint = Color(0xFFE9EAF5)
    ),
    WritingInspirationTopic(
        id = "takeout",
        title = "外卖开盲盒",
        question = "今天点的外卖，是惊喜还是踩雷？",
        tint = Color(0xFFF4EBD8)
    ),
    WritingInspirationTopic(
        id = "commute",
        title = "挤地铁的一天",
        question = "今天通勤路上，哪件事让你印象最深？",
        tint = Color(0xFFE3EAF0)
    ),
    WritingInspirationTopic(
        id = "slack",
        title = "摸鱼五分钟",
        question = "今天忙里偷闲的时候，你在干嘛？",
        tint = Color(0xFFE7EEE4)
    ),
    WritingInspirationTopic(
        id = "late",
        title = "熬夜干嘛了",
        question = "昨晚没舍得睡，是在追剧、打游戏，还是想事情？",
        tint = Color(0xFFECE7F3)
    ),
    WritingInspirationTopic(
        id = "money",
        title = "月底看余额",
        question = "最近哪笔钱花得最值，或者最心疼？",
        tint = Color(0xFFF6EEDB)
    ),
    WritingInspirationTopic(
        id = "milk_tea",
        title = "奶茶续一下",
        question = "今天靠什么给自己续了一口气？",
        tint = Color(0xFFF5E6EB)
    ),
    WritingInspirationTopic(
        id = "work",
        title = "下班了再说",
        question = "今天下班以后，你最想干什么？",
        tint = Color(0xFFE4EDF2)
    ),
    WritingInspirationTopic(
        id = "weekend",
        title = "周末不设闹钟",
        question = "这个周末，想怎么过就怎么过的话，你会干嘛？",
        tint = Color(0xFFF7EDDE)
    ),
    WritingInspirationTopic(
        id = "parcel",
        title = "快递到了",
        question = "最近拆了什么快递？实物跟你想的一样吗？",
        tint = Color(0xFFE5EFE8)
    ),
    WritingInspirationTopic(
        id = "game",
        title = "再来一局",
        question = "最近在玩什么？哪一局让你最想聊两句？",
        tint = Color(0xFFEBE6F2)
    ),
    WritingInspirationTopic(
        id = "awkward",
        title = "当场想撤回",
        question = "最近说过哪句话，刚出口就想撤回？",
        tint = Color(0xFFF4E5DF)
    ),
    WritingInspirationTopic(
        id = "crush",
        title = "有点在意TA",
        question = "最近有没有一个人，让你忍不住多想一会儿？",
        tint = Color(0xFFF4E5EB)
    ),
    WritingInspirationTopic(
        id = "home",
        title = "想家那一口",
        question = "突然想吃家里的哪道菜了？",
        tint = Color(0xFFF6ECDD)
    ),
    WritingInspirationTopic(
        id = "music",
        title = "单曲循环中",
        question = "最近哪首歌一直在循环？听的时候会想到什么？",
        tint = Color(0xFFE3EAF1)
    ),
    WritingInspirationTopic(
        id = "walk",
        title = "出去透口气",
        question = "最近一次出去走走，看到了什么？",
        tint = Color(0xFFE6EDE3)
    ),
    WritingInspirationTopic(
        id = "small_win",
        title = "今天还不错",
        question = "今天有没有一件小事，让你觉得还不错？",
        tint = Color(0xFFF5EEDA)
    )
)

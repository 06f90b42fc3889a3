/*
 * Lists feature blurbs. Each constant carries one finished line of Chinese text with a leading
 * emoji, used as is.
 */
package sg.weltevio.next.xhs

enum class XhsFeature(val line: String) {
    WRITE("✍️ 写碎碎念不用排版，想到什么记什么，也能配图"),
    PRIVACY("🔒 每一条都能选公开、私密，或者只给某些人看"),
    ENVELOPE("💌 写完会收到「同频」的人写的东西，像拆信一样一封一封看"),
    LIGHT_UP("💬 看到戳心的可以点亮，也能匿名聊几句，不用加好友"),
    PULL("🎲 没事「拉一拉」，随机翻到陌生人的日记，很上头"),
    COLLECTION("📚 能按主题整理成合集，比如「深夜碎碎念」「通勤观察」"),
    THEME("🎨 主题色可以换，还有深色模式，晚上写不刺眼"),
    EXPORT("📄 日记能导出成 TXT 或带照片的 PDF（会员功能），不怕哪天想搬家"),
    FREE_PRO("🎁 会员不想花钱的话，看几个视频或者邀请朋友也能免费拿"),
}

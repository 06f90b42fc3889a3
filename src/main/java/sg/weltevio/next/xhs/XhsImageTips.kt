/*
 * Maps each post angle to a fixed XhsImagePlan of suggested cover texts and screenshot
 * descriptions, and holds one cautions list that applies to every angle. Nothing here is random,
 * so the same angle always yields equal content, built fresh on each call.
 */
package sg.weltevio.next.xhs

object XhsImageTips {

    /** 按选题推荐的配图画面 */
    fun plan(angle: XhsPostAngle): XhsImagePlan = when (angle) {
        // The when lists all five entries with no else branch, so adding an XhsPostAngle entry
        // stops compilation here until a plan for it is added.
        XhsPostAngle.APP_PICK -> XhsImagePlan(
            coverTexts = listOf("想找日记App？用这个", "这个碎碎念App不错啊", "日记App别乱找了", "我用了最久的日记App"),
            screenshots = listOf(
                "写动态的编辑页：随手写两句，配一张图",
                "首页收到的同频信封：拆开前一张、拆开后一张",
                "可见范围弹层：公开 / 好友 / 仅自己",
                "拉一拉翻到的陌生人日记卡片",
                "主题色设置页，或者深色模式下的首页",
            ),
        )
        XhsPostAngle.HABIT -> XhsImagePlan(
            coverTexts = listOf("把碎碎念搬出来了", "想记啥记啥", "写了37天碎碎念", "备忘录党有救了"),
            screenshots = listOf(
                "自己的动态列表，能看出一直在写",
                "写动态的编辑页，正在写的样子",
                "合集页：按主题整理好的碎碎念",
                "日历页（会员功能），一眼看到写了多少天",
                "导出的 PDF 翻开的一页（会员功能）",
            ),
        )
        // HEALING gives four screenshot descriptions while the other angles give five, so callers
        // should not assume a fixed count.
        XhsPostAngle.HEALING -> XhsImagePlan(
            coverTexts = listOf("一个人的晚上", "深夜碎碎念", "今天不开心写了三百字", "情绪没处放就写这"),
            screenshots = listOf(
                "深色模式下的编辑页，晚上写的氛围感",
                "收到的一封同频信封，拆开后的内容",
                "可见范围弹层：私密 / 仅自己可见",
                "点亮之后的那条动态",
            ),
        )
        XhsPostAngle.CROWD -> XhsImagePlan(
            coverTexts = listOf("打工人碎碎念时间", "宿舍熄灯后写日记", "上班摸鱼写碎碎念", "i人打工人的树洞"),
            screenshots = listOf(
                "通勤或午休时随手写的一条动态",
                "可见范围弹层：陌生人可见、好友不可见",
                "收到的同频信封",
                "深色模式下的首页",
                "免费获得会员的页面：看视频、邀请朋友",
            ),
        )
        XhsPostAngle.KINDRED -> XhsImagePlan(
            coverTexts = listOf("陌生人给我写了封信", "不聊天只是同频", "写完会有人接住", "第一次被点亮"),
            screenshots = listOf(
                "首页的信封堆，还没拆开的样子",
                "拆开一封同频信封后的内容",
                "点亮后的聊天界面（把对方内容打码）",
                "拉一拉翻到的陌生人日记",
                "写动态时勾「可被同频到」的那一步",
            ),
        )
    }

    /** 通用配图注意事项 */
    val cautions: List<String> = listOf(
        "封面用 3:4 竖图，底色干净、字要大，缩略图里也能看清",
        "截图前把自己的昵称、头像遮一下，或者先换个临时昵称",
        "不要截「关于」页和启动页，那里有 App 的名字",
        "图上不要出现邀请码，也不要放二维码或下载链接",
    )
}

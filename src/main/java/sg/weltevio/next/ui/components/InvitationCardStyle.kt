/*
 * Each invitation card style carries a Chinese display title and a short tagline describing that
 * card's visual theme for the user.
 */
package sg.weltevio.next.ui.components

enum class InvitationCardStyle(val title: String, val description: String) {
    NIGHT("暗夜品红", "大字号邀请码，简洁醒目"),
    SIGNAL("声波示波器", "把心事变成一段同频信号"),
    TICKET("同频票根", "一张通往同频灵魂的入场券"),
    MEMBER_PASS("同频工牌", "带上名字，发出你的成员通行证"),
    TERMINAL("绿色终端", "复古命令行与荧光字符"),
    MINIMAL("极简白", "克制留白，只保留必要信息"),
    POSTER("品红海报", "大胆排版，适合社交平台"),
    RADIO("调频刻度", "把指针停在属于你的频率"),
    LETTER("同频信笺", "写给未曾谋面的同频者"),
    MIXTAPE("同频磁带", "一盘记录你频率的复古磁带")
}

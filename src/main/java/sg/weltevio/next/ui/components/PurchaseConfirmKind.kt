/*
 * Lists the kinds of purchase confirmation dialog: PRO, BOOSTER and GIFT.
 */
package sg.weltevio.next.ui.components

/** 购买确认弹窗类型 */
enum class PurchaseConfirmKind {
    PRO,
    BOOSTER,
    GIFT
}

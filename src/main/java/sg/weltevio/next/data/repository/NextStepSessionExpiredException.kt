/*
 * Exception with a fixed message telling the user the login state has expired.
 */
package sg.weltevio.next.data.repository

class NextStepSessionExpiredException :
    Exception("登录状态已失效，请重新登录。")

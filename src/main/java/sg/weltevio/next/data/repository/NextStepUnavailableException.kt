/*
 * Exception with a fixed message telling the user the next step is not open yet.
 */
package sg.weltevio.next.data.repository

class NextStepUnavailableException :
    Exception("下一步暂未开放，请稍后再来看看。")

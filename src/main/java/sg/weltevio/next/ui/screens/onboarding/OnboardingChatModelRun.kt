/*
 * Runs a block, discarding OnboardingError while any other exception still propagates.
 */
package sg.weltevio.next.ui.screens.onboarding

import java.util.concurrent.CancellationException

suspend fun OnboardingChatModel.run(block: suspend () -> Unit) {
    try {
        block.invoke()
    } catch (exception: CancellationException) {
        // Rethrown first so coroutine cancellation is never swallowed.
        throw exception
    } catch (exception: OnboardingError) {
        // 引导流程的已知错误在此吞掉，不再向外抛出
    }
}

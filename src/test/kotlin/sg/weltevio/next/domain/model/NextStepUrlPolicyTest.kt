/*
 * Builds the policy on an https base and checks that the handoff URL is valid. Navigation to a
 * proposal page, to that page with a query, and a POST to its stance path are allowed. The same
 * path is refused on another host or an explicit port, and so is an empty proposal id.
 */
package sg.weltevio.next.domain.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The NextStep web view's allowlist on an https base, as the app's API base would be in use. */
class NextStepUrlPolicyTest {
    private val policy = NextStepUrlPolicy("https://api.example.test/")
    /**
     * The ticket is 43 repeated characters.
     */
    private val handoff = "https://api.example.test/next-step/handoff/?ticket=${"a".repeat(43)}"
    private val proposal = "https://api.example.test/next-step/p/65f0c2a1b3d4e5f6a7b8c9d0/"

    @Test
    fun aProposalPageAndItsStanceArePassedAndAnotherHostIsRefused() {
        assertTrue(policy.validHandoff(handoff))
        assertTrue(policy.allowsNavigation(proposal, "GET", handoff))
        assertTrue(policy.allowsNavigation("$proposal?saved=stance", "GET", handoff))
        assertTrue(policy.allowsNavigation("${proposal}stance/", "POST", handoff))

        assertFalse(policy.allowsNavigation(proposal.replace("api.example.test", "evil.example.test"), "GET", handoff))
        assertFalse(policy.allowsNavigation(proposal.replace("https://api.example.test", "https://api.example.test:8443"), "GET", handoff))
        // An empty segment where the proposal id belongs.
        assertFalse(policy.allowsNavigation("https://api.example.test/next-step/p//", "GET", handoff))
    }
}

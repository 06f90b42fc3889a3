/*
 * Module-internal constant holding the unit string for Free Pro rewards.
 */
package sg.weltevio.next.data.model

internal const val FREE_PRO_REWARD_UNIT = "minute"

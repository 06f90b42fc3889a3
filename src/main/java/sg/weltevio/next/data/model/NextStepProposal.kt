/*
 * Gson model of a proposal, holding its content, stage, beta invitation and the current stance,
 * with @SerializedName mapping snake_case JSON keys to camelCase properties. Every property has a
 * default, so Kotlin also generates a no-argument constructor and keys absent from JSON keep these
 * values. For example, stance stays "none" and epics stays an empty list.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class NextStepProposal(
    val oid: String = "",
    val revision: Int = 0,
    val title: String = "",
    val scenario: String = "",
    val motivation: String = "",
    val scope: String = "",
    val impact: String = "",
    @SerializedName("impact_explanation")
    val impactExplanation: String = "",
    val stage: String = "",
    @SerializedName("stage_reason")
    val stageReason: String = "",
    @SerializedName("stage_label")
    val stageLabel: String = "",
    @SerializedName("change_note")
    val changeNote: String = "",
    val epics: List<String> = emptyList(),
    @SerializedName("beta_available")
    val betaAvailable: Boolean = false,
    @SerializedName("beta_prompt")
    val betaPrompt: String = "我要参与内测",
    val heat: String = "",
    val stance: String = "none",
    @SerializedName("participation_reset")
    val participationReset: Boolean = false,
    @SerializedName("stance_outdated")
    val stanceOutdated: Boolean = false
)

/*
 * Separates draft previews awaiting confirmation from submitted tickets; picks list text and
 * default status.
 */
package sg.weltevio.next.domain.model

enum class FeedbackCardKind {
    PREVIEW,
    TICKET,
}

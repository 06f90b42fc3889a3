package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.User

/**
 * Whether social features are usable: always off when [socialDisabled] is set, otherwise the
 * user's `isSocialEnabled` flag. A user that is not yet loaded is treated as enabled.
 */
internal fun socialEnabled(user: User?, socialDisabled: Boolean): Boolean =
    !socialDisabled && (user?.isSocialEnabled ?: true)

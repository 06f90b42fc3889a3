/*
 * An empty FileProvider subclass, so all of its behavior comes from androidx FileProvider.
 */
package sg.weltevio.next.ads

import androidx.core.content.FileProvider

class PangleFileProvider : FileProvider()

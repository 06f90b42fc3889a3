/*
 * Loads help images synchronously from the app's assets, opening one stream per path.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 从 assets 读取使用帮助图，顺序与 [helpAssetPaths] 一致；无法读取或解码的图片会被跳过。 */
internal fun loadHelpImages(helpAssetPaths: List<String>, context: Context): List<ImageBitmap> {
    return helpAssetPaths.mapNotNull { path ->
        runCatching {
            // An open failure and a null decode both drop the entry, so later images shift to
            // lower indices; use closes each stream either way.
            context.assets.open(path).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }
}

/*
 * Hosts the diary collections screen as its own activity. open passes optional owner and
 * collection ids as intent extras and plays a slide-in. onCreate reads the extras back and hands
 * them, with the app's diary repository, to the Compose route. The route's back action finishes
 * with the reverse slide.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.R
import sg.weltevio.next.ui.theme.NextApkTheme

class DiaryCollectionsActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_OWNER_OID = "owner_oid"
        private const val EXTRA_COLLECTION_OID = "collection_oid"

        fun open(
            context: Context,
            ownerOid: String? = null,
            collectionOid: String? = null,
        ) {
            context.startActivity(
                Intent(context, DiaryCollectionsActivity::class.java).apply {
                    // Null or blank ids are never put, so onCreate reads them back as null, never
                    // as blank strings.
                    ownerOid?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_OWNER_OID, it) }
                    collectionOid?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_COLLECTION_OID, it) }
                },
            )
            (context as? Activity)?.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the Compose content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as NextApplication

        val ownerOid = intent.getStringExtra(EXTRA_OWNER_OID)
        val collectionOid = intent.getStringExtra(EXTRA_COLLECTION_OID)
        setContent {
            NextApkTheme {
                DiaryCollectionsRoute(
                    diaryRepository = app.diaryRepository,
                    ownerOid = ownerOid,
                    collectionOid = collectionOid,
                    onBack = { finish() },
                )
            }
        }
    }

    override fun finish() {
        super.finish()
        // Plays the exit slide that mirrors open's entry animation, for onBack and any other
        // finish call.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}

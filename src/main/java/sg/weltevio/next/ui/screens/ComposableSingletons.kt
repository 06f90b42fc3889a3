/*
 * Holds composable lambdas as fields of objects, grouped by screen, so each lambda is created once
 * and the same instance is passed on every recomposition. The friend-list group supplies a title
 * and a back icon. The Pro group supplies button-style row contents.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PeopleOutline
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ComposableSingletons {
	object FriendListScreenKt {
		internal val lambda_1: @Composable () -> Unit = @Composable {
			Text(
				"我的好友",
				fontFamily = wqyMicrohei
			)
		}

		/**
		 * The auto-mirrored arrow flips in right-to-left layouts; "Back" is its accessibility
		 * description.
		 */
		internal val lambda_2: @Composable () -> Unit = @Composable {
			Icon(
				Icons.AutoMirrored.Filled.ArrowBack,
				"Back"
			)
		}
	}

	object FreeProScreenKt {
		/**
		 * The RowScope receiver lets this lambda serve as content for a Row-based slot.
		 */
		internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
			Text(
				"太好了",
				fontSize = 16.sp,
				fontWeight = FontWeight.Medium,
				fontFamily = HandFont,
			)
		}

		internal val lambda_2: @Composable RowScope.() -> Unit = @Composable {
			// A null content description marks the icon as decorative for accessibility services.
			Icon(
				Icons.Default.PeopleOutline,
				null,
				Modifier.size(18.dp)
			)
			Spacer(
				Modifier.width(8.dp)
			)
			Text(
				"邀请朋友，得 30 天 Pro",
				fontSize = 15.sp,
				fontWeight = FontWeight.Medium,
				fontFamily = HandFont,
			)
			// Weight 1f takes all leftover row width, pushing the trailing arrow to the far end.
			Spacer(
				Modifier.weight(1f)
			)
			Icon(Icons.Default.ArrowOutward, null, Modifier.size(18.dp))
		}
	}
}

/*
 * Builds FreeProViewModel with a repository made from the app context and user store.
 */
package sg.weltevio.next.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.repository.FreeProRepository

class FreeProViewModelFactory(
    private val appContext: Context,
    private val userStore: UserStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class other than FreeProViewModel or one of its supertypes fails here with
        // IllegalArgumentException.
        require(modelClass.isAssignableFrom(FreeProViewModel::class.java))
        return FreeProViewModel(FreeProRepository.create(appContext, userStore)) as T
    }
}

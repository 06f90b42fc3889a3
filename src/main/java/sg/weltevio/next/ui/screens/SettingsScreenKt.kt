/*
 * Implements the settings screen: it shows the app drawer and ties its callbacks to choosing,
 * cropping, uploading and deleting the home and profile background images, plus a usage help sheet
 * and an update dialog. Selecting a background checks the image-read permission. If it is already
 * granted, the picker opens at once; otherwise a purpose dialog leads to the system request, and
 * the permission result reopens the right picker using the remembered pending scene. Home picks
 * are cropped to the screen's aspect ratio before upload, while profile picks are cropped 1:1
 * inside the picker and uploaded directly. The two uploading flags are shared MutableState objects
 * that the top-level helpers read and write, and they block a second operation on the same scene
 * while one is running.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.AppDrawer
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.PermissionPurposeDialog
import sg.weltevio.next.ui.components.UpdateDialog

@Composable
fun SettingsScreen(
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
    onNavigateToThemeColors: () -> Unit,
    onNavigateToFonts: () -> Unit,
    onNavigateToPrivacySettings: () -> Unit,
    onNavigateToAccountSecurity: () -> Unit,
    onNavigateToPushSettings: () -> Unit,
    onNavigateToYouthMode: () -> Unit,
    onNavigateToKehuaImport: () -> Unit = {},
    onNavigateToDiaryTrash: () -> Unit = {},
    onNavigateToFeedback: () -> Unit = {},
    onNavigateToAbout: () -> Unit = {}
) {
    // These initial values apply until each flow emits: the drawer first renders as logged in,
    // with social enabled and youth mode off, and with no user, so both background URLs start as
    // null.
    val currentUser by authRepository.currentUser.collectAsState(initial = null)
    val socialEnabled by authRepository.socialEnabled.collectAsState(initial = true)
    val youthModeEnabled by authRepository.youthModeEnabled.collectAsState(initial = false)
    val isLoggedIn by authRepository.isLoggedIn.collectAsState(initial = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Clamping to at least 1 keeps the crop aspect ratio non-zero; a reported width of 0 becomes
    // 1. A 411 x 891 dp screen gives a crop ratio of 411:891.
    val screenWidthDp = configuration.screenWidthDp.coerceAtLeast(1)
    val screenHeightDp = configuration.screenHeightDp.coerceAtLeast(1)

    // The State objects are kept separately from the delegated vars because the top-level helpers
    // need the MutableState itself to read and toggle the flag outside the composable.
    val homeUploadingState = remember { mutableStateOf(false) }
    var homeUploading by homeUploadingState
    val profileUploadingState = remember { mutableStateOf(false) }
    var profileUploading by profileUploadingState
    var updateInfo by remember { mutableStateOf<CheckUpdateResponse?>(null) }
    var showUsageHelp by remember { mutableStateOf(false) }
    // Remembers which background ("home" or "profile") asked for permission, so the permission
    // callback, which only receives a Boolean, knows which picker to open.
    val pendingSceneState = remember { mutableStateOf<String?>(null) }
    var pendingScene by pendingSceneState
    val showPermissionDialogState = remember { mutableStateOf(false) }
    var showPermissionDialog by showPermissionDialogState

    // Only home backgrounds reach this launcher, after homePickLauncher starts it. A successful
    // crop with a null uriContent does nothing, and a failed crop with no error shows no toast.
    val cropLauncher = rememberLauncherForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            val uri = result.uriContent
            uri?.let {
                uploadBackground(
                    scope = scope,
                    homeUploading = homeUploadingState,
                    profileUploading = profileUploadingState,
                    context = context,
                    repository = authRepository,
                    uri = it,
                    scene = "home"
                )
            }
        } else {
            result.error?.let {
                Toast.makeText(context, "裁剪失败: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A cancelled picker returns early. Otherwise the picker returns its selection under
    // "extra_result_media", and only the first item is used, which matches the single-selection
    // limit set in openPicker.
    val homePickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val medias = result.data?.getParcelableArrayListExtra<LocalMedia>("extra_result_media")
        medias?.firstOrNull()?.uri?.let { uri ->
            val options = CropImageContractOptions(
                uri = uri,
                cropImageOptions = CropImageOptions().apply {
                    // The fixed ratio makes the crop match the screen's width-to-height
                    // proportion, so the home background fills the screen without further scaling
                    // choices.
                    fixAspectRatio = true
                    aspectRatioX = screenWidthDp
                    aspectRatioY = screenHeightDp
                    activityTitle = "裁剪首页背景"
                }
            )
            cropLauncher.launch(options)
        }
    }

    // Profile picks skip cropLauncher because openPicker already asks the picker to crop them 1:1,
    // so the returned URI is uploaded as is.
    val profilePickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val medias = result.data?.getParcelableArrayListExtra<LocalMedia>("extra_result_media")
        medias?.firstOrNull()?.uri?.let { uri ->
            uploadBackground(
                scope = scope,
                homeUploading = homeUploadingState,
                profileUploading = profileUploadingState,
                context = context,
                repository = authRepository,
                uri = uri,
                scene = "profile"
            )
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val scene = pendingScene
        pendingScene = null

        if (!granted) {
            Toast.makeText(context, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }

        when (scene) {
            "home" -> if (!homeUploading) {
                openPicker(
                    context = context,
                    homeLauncher = homePickLauncher,
                    profileLauncher = profilePickLauncher,
                    isHome = true
                )
            }
            "profile" -> if (!profileUploading) {
                openPicker(
                    context = context,
                    homeLauncher = homePickLauncher,
                    profileLauncher = profilePickLauncher,
                    isHome = false
                )
            }
        }
    }

    // This dialog appears only when requestImagePermissionAndOpenPicker found the permission
    // missing. Confirm hides it before starting the system request, and dismiss only hides it.
    if (showPermissionDialog) {
        PermissionPurposeDialog(
            purpose = "用于从你的设备相册中选择图片，设置首页背景或个人主页背景。我们仅会在你主动选择图片时访问对应内容，不会私自读取或上传其他图片。",
            onConfirm = {
                showPermissionDialog = false
                launchImagePermissionRequest(permissionLauncher)
            },
            onDismiss = { showPermissionDialog = false }
        )
    }

    // A blank or missing path yields null, which the drawer receives as having no background set.
    val homeUrl = resolveImageUrl(currentUser?.homeBackgroundPath)
    val profileUrl = resolveImageUrl(currentUser?.profileBackgroundPath)

    // The drawer gets the uploading flags both for showing progress and, through the guarded
    // callbacks below, for blocking repeated taps on the same background.
    AppDrawer(
        scope = scope,
        repository = authRepository,
        isLoggedIn = isLoggedIn,
        homeBackgroundUrl = homeUrl,
        profileBackgroundUrl = profileUrl,
        isUploadingHomeBackground = homeUploading,
        isUploadingProfileBackground = profileUploading,
        onSelectHomeBackground = {
            if (!homeUploading) {
                requestImagePermissionAndOpenPicker(
                    context = context,
                    scene = pendingSceneState,
                    homeLauncher = homePickLauncher,
                    profileLauncher = profilePickLauncher,
                    showPermissionDialog = showPermissionDialogState,
                    isHome = true
                )
            }
        },
        onDeleteHomeBackground = {
            if (!homeUploading) {
                // The uploading flag doubles as a busy marker for deletion: it is set before the
                // suspending call and cleared once it returns, before the toast, so select and
                // delete stay blocked while the request runs.
                scope.launch {
                    homeUploading = true
                    val result = authRepository.deleteBackground("home")
                    homeUploading = false
                    result.fold(
                        onSuccess = {
                            Toast.makeText(context, "首页背景已删除", Toast.LENGTH_SHORT).show()
                        },
                        onFailure = {
                            Toast.makeText(context, "首页背景删除失败: ${it.message}", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        },
        onSelectProfileBackground = {
            if (!profileUploading) {
                requestImagePermissionAndOpenPicker(
                    context = context,
                    scene = pendingSceneState,
                    homeLauncher = homePickLauncher,
                    profileLauncher = profilePickLauncher,
                    showPermissionDialog = showPermissionDialogState,
                    isHome = false
                )
            }
        },
        onDeleteProfileBackground = {
            if (!profileUploading) {
                // Same sequence as the home deletion, but with the profile flag and the "profile"
                // scene.
                scope.launch {
                    profileUploading = true
                    val result = authRepository.deleteBackground("profile")
                    profileUploading = false
                    result.fold(
                        onSuccess = {
                            Toast.makeText(context, "个人主页背景已删除", Toast.LENGTH_SHORT).show()
                        },
                        onFailure = {
                            Toast.makeText(context, "个人主页背景删除失败: ${it.message}", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        },
        socialEnabled = socialEnabled,
        youthModeEnabled = youthModeEnabled,
        onNavigateToThemeColors = onNavigateToThemeColors,
        onNavigateToFonts = onNavigateToFonts,
        onNavigateToAccountSecurity = onNavigateToAccountSecurity,
        onNavigateToPrivacySettings = onNavigateToPrivacySettings,
        onNavigateToPushSettings = onNavigateToPushSettings,
        onNavigateToYouthMode = onNavigateToYouthMode,
        onNavigateToKehuaImport = onNavigateToKehuaImport,
        onNavigateToDiaryTrash = onNavigateToDiaryTrash,
        onNavigateToFeedback = onNavigateToFeedback,
        onNavigateToAbout = onNavigateToAbout,
        onNavigateToHelp = { showUsageHelp = true },
        onClose = onNavigateBack,
        onCheckUpdateFound = { updateInfo = it }
    )
    
    // The help sheet is driven only by onNavigateToHelp from the drawer and by its own dismiss
    // callback.
    if (showUsageHelp) {
        UsageHelpBottomSheet(onDismiss = { showUsageHelp = false })
    }

    // 更新提示对话框
    updateInfo?.let { info ->
        UpdateDialog(
            data = info,
            onDismiss = { 
                // 如果不是强制更新，允许关闭
                if (!info.forceUpdate) updateInfo = null 
            },
            onUpdate = {
                // 打开更新链接
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
                context.startActivity(intent)
            },
            onShown = {
                scope.launch {
                    // The version is reported once the dialog shows it.
                    authRepository.reportUpdateNoticeShown(info.version)
                }
            }
        )
    }
}

/**
 * Blank and null paths return null without calling NetworkModule; any other path is passed to
 * NetworkModule.resolveMediaUrl unchanged.
 */
private fun resolveImageUrl(path: String?): String? {
    if (path.isNullOrBlank()) return null
    return NetworkModule.resolveMediaUrl(path)
}

/**
 * Scene "home" uses the home flag and messages. Any other scene string falls into the else
 * branches and uses the profile flag and messages, but only "profile" is guarded against an upload
 * already running.
 */
private fun uploadBackground(
    scope: CoroutineScope,
    homeUploading: MutableState<Boolean>,
    profileUploading: MutableState<Boolean>,
    context: Context,
    repository: AuthRepository,
    uri: Uri,
    scene: String
) {
    if (scene == "home" && homeUploading.value) return
    if (scene == "profile" && profileUploading.value) return
    
    scope.launch {
        // The image is read before any flag is set, so a read failure (a null payload) shows a
        // toast and leaves both uploading flags unchanged.
        val uploadPayload = prepareBackgroundUpload(context, uri)
        if (uploadPayload == null) {
            Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // toMediaTypeOrNull gives null for a MIME string it cannot parse, and the request body is
        // then sent without a content type.
        val mediaType = uploadPayload.mimeType.toMediaTypeOrNull()
        val requestBody = uploadPayload.bytes.toRequestBody(mediaType)
        // The multipart field name "image" and the payload's file name form the single form part
        // sent to the repository.
        val multipart = MultipartBody.Part.createFormData("image", uploadPayload.fileName, requestBody)

        // The flag is true only for the duration of the network call, which is what makes the
        // drawer show progress and the select and delete callbacks refuse new work.
        if (scene == "home") homeUploading.value = true else profileUploading.value = true
        val result = repository.uploadBackground(multipart, scene)
        if (scene == "home") homeUploading.value = false else profileUploading.value = false

        result.fold(
            onSuccess = {
                Toast.makeText(
                    context,
                    if (scene == "home") "首页背景设置成功" else "个人主页背景设置成功",
                    Toast.LENGTH_SHORT
                ).show()
            },
            onFailure = {
                Toast.makeText(
                    context,
                    if (scene == "home") "首页背景设置失败: ${it.message}" else "个人主页背景设置失败: ${it.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }
}

/**
 * Builds the picker intent for ImagePickerActivity and starts it on the scene's launcher. The
 * launcher choice decides which result handler, home or profile, processes the selection.
 */
private fun openPicker(
    context: Context,
    homeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    profileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isHome: Boolean
) {
    val intent = Intent(context, ImagePickerActivity::class.java).apply {
        // A limit of 1 matches the result handlers, which read only the first returned item.
        putExtra("extra_max_select", 1)
        // 个人主页背景在选择器内裁切，首页背景之后单独裁剪
        if (!isHome) {
            putExtra("extra_enable_crop", true)
            putExtra("extra_crop_aspect_ratio_x", 1)
            putExtra("extra_crop_aspect_ratio_y", 1)
            putExtra("extra_crop_title", "裁切个人主页背景")
        }
    }
    // Home results go to homePickLauncher, which crops next; profile results go to
    // profilePickLauncher, which uploads directly.
    if (isHome) homeLauncher.launch(intent) else profileLauncher.launch(intent)
}

private fun requestImagePermissionAndOpenPicker(
    context: Context,
    scene: MutableState<String?>,
    homeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    profileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showPermissionDialog: MutableState<Boolean>,
    isHome: Boolean
) {
    // The scene must be stored before the check, because when permission is missing the later
    // permission callback reads this value to pick the launcher.
    scene.value = if (isHome) "home" else "profile"
    // From API 33 (TIRAMISU), image reads use READ_MEDIA_IMAGES; earlier versions use
    // READ_EXTERNAL_STORAGE.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        openPicker(context, homeLauncher, profileLauncher, isHome)
    } else {
        // Only the purpose dialog is shown here; the system request starts when the user confirms
        // it.
        showPermissionDialog.value = true
    }
}

private fun launchImagePermissionRequest(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // The permission chosen here must match the one checked in
    // requestImagePermissionAndOpenPicker, or a grant would not satisfy the earlier check on the
    // next tap.
    val permission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    launcher.launch(permission)
}

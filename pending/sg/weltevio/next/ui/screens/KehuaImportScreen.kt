/*
 * Shows a ZIP import screen whose body follows the view model's phase. While idle it shows an
 * intro with a pick button; while uploading, parsing or importing it shows a progress page with a
 * phase label; on success or failure it shows a result page. Picking goes through an
 * activity-for-result launch of ZipFilePickerActivity, and an OK result that yields a Uri starts
 * engine.importZip. The engine then moves the phase that drives the when branch. The account list
 * decides the intro wording: any account with the KEHUA space type counts as an earlier import.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.data.import_.KehuaImportEngine.Phase
import sg.weltevio.next.ui.components.ZipFilePickerActivity
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 可话导入页：
 *
 * 1. 介绍页：简短宣传语 + "选择可话导出的 ZIP 文件" 按钮
 * 2. 点击按钮 → 启动 ZipFilePickerActivity
 * 3. 选完 ZIP → 自动进入导入
 * 4. 成功 / 失败页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KehuaImportScreen(onDismiss: () -> Unit, viewModel: KehuaImportViewModel = viewModel()) {
    // Read through a delegated State, so each phase change recomposes the when branch below and
    // swaps the page.
    val phase by viewModel.phase
    val engine: KehuaImportEngine = viewModel.engine
    // Starts as an empty list until the provider first emits, so hasImportedAny is false at first
    // and the intro briefly uses its first-time wording.
    val accounts by LocalAccountDataProvider.current.allAccounts.collectAsState(initial = emptyList())
    val hasImportedAny = accounts.any { it.spaceType == SpaceType.KEHUA }
    val hasCompletedBefore = hasImportedAny
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    // Registered once per composition; every pick from the intro goes through this callback.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = if (result.resultCode == Activity.RESULT_OK) ZipFilePickerActivity.parseResultUri(result.data) else null
        // A cancelled pick, or a result whose data yields no Uri, is ignored: pickerOpen,
        // pickedUri and the phase all stay as they were.
        if (uri != null) {
            pickerOpen = false
            pickedUri = uri
            // The import runs in the composition's coroutine scope. That scope is cancelled when
            // this screen leaves composition.
            scope.launch { engine.importZip(uri) }
        }
    }
    // The back arrow only calls onDismiss; it does not touch the engine or the current phase.
    Scaffold(containerColor = Color.Transparent, topBar = { TopAppBar(title = { Text("导入可话") }, navigationIcon = { IconButton(onClick = onDismiss) {
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier
        )
    } }, windowInsets = ScreenDefaults.topBarWindowInsets()) }) { paddingValues ->
        when (val p = phase) {
            is Phase.Idle -> KehuaIntroContent(paddingValues, p, hasCompletedBefore, onClick = { launcher.launch(Intent(context, ZipFilePickerActivity::class.java)) })
            // The inner when's else only satisfies exhaustiveness, because p here is always one of
            // the three listed phases. For example, Phase.Parsing maps to the parsing label.
            Phase.Uploading, Phase.Parsing, Phase.Importing -> ImportProgressPages(paddingValues, phase = p, viewModel = viewModel) { ImportProgressContent(progressText = when (p) {
                Phase.Uploading -> "正在上传..."
                Phase.Parsing -> "正在解析导出文件..."
                Phase.Importing -> "正在导入数据..."
                else -> ""
            }) }
            is Phase.Success -> ImportResultPages(viewModel, paddingValues, phase = p) { KehuaImportSuccessContent(paddingValues = paddingValues, totalMessages = p.totalMessages, sessionCount = p.sessionCount, viewModel = viewModel, vm = onDismiss) }
            is Phase.Failed -> ImportResultPages(viewModel, paddingValues, phase = p) { ImportFailedContent(paddingValues = paddingValues, message = p.message, viewModel = viewModel, vm = onDismiss) }
        }
    }
}

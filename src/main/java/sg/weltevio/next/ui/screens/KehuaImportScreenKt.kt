package sg.weltevio.next.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.components.ZipFilePickerActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

// Import screen: wires the import engine, its effects, the conflict dialog, and the
// content chosen by the current phase.
@Composable
fun KehuaImportScreen(onNavigateBack: () -> Unit) {
    val appContext = LocalContext.current
    // Requires the application class to be NextApplication; any other application type throws
    // ClassCastException here.
    val app = appContext.applicationContext as NextApplication
    // Remembered so recompositions reuse the same engine reference instead of repeating the
    // lookup.
    val engine = remember {
        KehuaImportEngine.getOrCreate(appContext, app.userStore)
    }
    val scope = rememberCoroutineScope()
    val state by engine.state.collectAsState()

    // Keyed on Unit, so bootstrap runs each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        engine.bootstrap()
    }

    // On import completion: refresh user info and the diary list so the user
    // immediately sees the new counts. No auto-navigation happens here.
    val currentPhase = state.phase
    LaunchedEffect(currentPhase) {
        // Keyed on the phase, so this runs once per change into Completed, and also on first
        // composition if the engine is already Completed when the screen is reopened.
        if (state.phase == KehuaImportEngine.Phase.Completed) {
            app.authRepository.userInfo(true)
            app.diaryRepository.refreshOwnDiaries()
        }
    }

    // Track whether the user is reviewing failed items.
    val showingFailedItemsState = remember { mutableStateOf(false) }
    var showingFailedItems by showingFailedItemsState
    // The MutableState holders themselves, not just their values, go to handleImportResult, so the
    // picker callback can write them outside composition.
    val pickerErrorState = remember { mutableStateOf<String?>(null) }
    var pickerError by pickerErrorState

    // Auto-exit when all failures are resolved — no need to sit on an empty list.
    LaunchedEffect(state.failedItems) {
        // Keyed on the failed count, and this only ever clears the flag; entering the failed-items
        // view happens through onShowFailed.
        if (state.failedItems == 0) showingFailedItems = false
    }

    // File picker launcher — shared by every phase.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleImportResult(scope, showingFailedItemsState, pickerErrorState, engine, result)
    }
    // Builds a new picker intent on every launch; the intro, completion, failed-items and resume
    // paths all use it.
    fun launchPicker() {
        pickLauncher.launch(ZipFilePickerActivity.createIntent(appContext))
    }

    // Conflict dialog — an import started on another device or from another file is unfinished.
    val pendingConflict = state.pendingConflictJob
    // Drawn alongside whatever content the phase selects. Both dismissing and "暂不处理" call
    // keepExistingAndExit.
    if (pendingConflict != null) {
        AlertDialog(
            onDismissRequest = { engine.keepExistingAndExit() },
            confirmButton = {
                KehuaImportConflictButtons(
                    scope = scope,
                    engine = engine,
                    pickerLauncher = pickLauncher,
                    appContext = appContext,
                    setPickerError = { pickerError = it },
                )
            },
            dismissButton = {
                TextButton(onClick = engine::keepExistingAndExit) { Text("暂不处理") }
            },
            title = { Text("发现正在导入的任务", fontFamily = wqyMicrohei) },
            text = {
                Text(
                    text = "你之前在另一台设备或另一份文件里启动了一次导入，" +
                        "进度 ${pendingConflict.doneDiaries}/${pendingConflict.totalDiaries}。" +
                        "你想接着旧的继续，还是放弃旧的、用新文件重新开始？",
                    fontFamily = wqyMicrohei,
                )
            },
        )
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = if (showingFailedItems) "自定义导入 · 最终处理"
                            else "自定义导入 · 一键导入",
                        style = MaterialTheme.typography.titleMedium,
                        fontFamily = wqyMicrohei,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (showingFailedItems) showingFailedItems = false
                        else onNavigateBack()
                    }) {
                        // The same back arrow first leaves the failed-items view and only
                        // navigates away when that view is not showing.
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "返回",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        val onFailedAction: () -> Unit = { launchPicker() }

        when {
            // Checked first, so the failed-items view overrides every phase until the flag is
            // cleared.
            showingFailedItems -> KehuaFailedItemsContent(
                padding = padding,
                state = state,
                hasLocalItems = !engine.hasLocalItems,
                onAction = onFailedAction,
                onClientSelected = { scope.launch { engine.importWithClient(it) } },
            )

            // Failed is matched with "is" because it is a type; the other phases are compared by
            // equality.
            state.phase == KehuaImportEngine.Phase.Idle ||
            state.phase == KehuaImportEngine.Phase.AwaitingResumeDecision ||
            state.phase is KehuaImportEngine.Phase.Failed ||
            state.phase == KehuaImportEngine.Phase.Canceled -> KehuaIntroContent(
                padding = padding,
                phase = state.phase,
                hasCompletedBefore = state.hasCompletedBefore,
                onAction = onFailedAction,
            )

            state.phase == KehuaImportEngine.Phase.Extracting ||
            state.phase == KehuaImportEngine.Phase.Parsing -> KehuaPreparingContent(
                padding = padding,
                phase = state.phase,
                zipSizeBytes = state.zipSizeBytes,
            )

            // Canceling stays on the progress content until the engine reports Canceled, which
            // then shows the intro content.
            state.phase == KehuaImportEngine.Phase.Uploading ||
            state.phase == KehuaImportEngine.Phase.Paused ||
            state.phase == KehuaImportEngine.Phase.Canceling -> KehuaProgressContent(
                padding = padding,
                state = state,
                hasLocalItems = !engine.hasLocalItems,
                onResumeLocal = {
                    // Resume from local items when present, otherwise ask for the file again.
                    if (engine.hasLocalItems) scope.launch { engine.resumeLocalImport() }
                    else launchPicker()
                },
                onShowFailed = { showingFailedItems = true },
                paused = state.phase == KehuaImportEngine.Phase.Paused,
            )

            // Whether the failed list can be opened depends on the detail list, not on the
            // failedItems count.
            state.phase == KehuaImportEngine.Phase.Completed -> KehuaCompletionContent(
                padding = padding,
                state = state,
                onNavigateBack = onNavigateBack,
                onAction = onFailedAction,
                onShowFailed = { showingFailedItems = true },
                canShowFailed = state.failedItemDetails.isNotEmpty(),
            )
        }
    }
}

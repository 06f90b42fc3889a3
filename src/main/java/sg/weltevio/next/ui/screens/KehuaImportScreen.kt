/*
 * Drives the import of a ZIP export through a shared KehuaImportEngine: the screen collects the
 * engine's state and shows one content panel per phase. The picker result handler and the conflict
 * dialog send the chosen ZIP back to the engine. Control runs picker → handleImportResult →
 * startImport or discardExistingAndRestart → engine state → recomposition. Two screen-local flags,
 * the failed-items view and the picker error, are held as MutableState objects so the plain result
 * handler can reset them. The progress panel turns the current item's uploaded bytes into a
 * partial image count, and the failed list allows only one retry at a time.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import androidx.activity.result.ActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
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
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.data.import_.KehuaImportEngine.Phase
import sg.weltevio.next.ui.components.ZipFilePickerActivity
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

// Import screen: wires the import engine, its effects, the conflict dialog, and the
// content chosen by the current phase.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KehuaImportScreen(onNavigateBack: () -> Unit) {
    // Application context cast to NextApplication; the engine, user store and repositories below
    // all come from it.
    val appContext = LocalContext.current
    val app = appContext.applicationContext as NextApplication
    // remember has no key, so getOrCreate runs once per entry into composition and recompositions
    // keep the same engine.
    val engine = remember {
        KehuaImportEngine.getOrCreate(appContext, app.userStore)
    }
    val scope = rememberCoroutineScope()
    // Collected with no initial value; handleImportResult reads engine.state.value directly, so
    // the flow always holds a current value.
    val state by engine.state.collectAsState()

    // Keyed on Unit, so bootstrap runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        engine.bootstrap()
    }

    // On import completion: refresh user info and the diary list so the user
    // immediately sees the new counts. No auto-navigation happens here.
    val currentPhase = state.phase
    // Keyed on the phase, so it runs again on every phase change but refreshes only when the new
    // phase is Completed. Re-entering the screen while still Completed refreshes again.
    LaunchedEffect(currentPhase) {
        if (state.phase == KehuaImportEngine.Phase.Completed) {
            app.authRepository.userInfo(true)
            app.diaryRepository.refreshOwnDiaries()
        }
    }

    // Track whether the user is reviewing failed items.
    val showingFailedItemsState = remember { mutableStateOf(false) }
    var showingFailedItems by showingFailedItemsState
    val pickerErrorState = remember { mutableStateOf<String?>(null) }
    var pickerError by pickerErrorState

    // Auto-exit when all failures are resolved — no need to sit on an empty list.
    LaunchedEffect(state.failedItems) {
        // Also runs on first composition; with zero failures the flag is already false, so nothing
        // visible changes.
        if (state.failedItems == 0) showingFailedItems = false
    }

    // File picker launcher — shared by every phase.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleImportResult(scope, showingFailedItemsState, pickerErrorState, engine, result)
    }
    // Local helper that builds the picker intent from the application context, so callers need no
    // Context.
    fun launchPicker() {
        pickLauncher.launch(ZipFilePickerActivity.createIntent(appContext))
    }

    // Conflict dialog — an import started on another device or from another file is unfinished.
    val pendingConflict = state.pendingConflictJob
    // The dialog stays up as long as the engine reports a pending conflict job. Tapping outside it
    // or pressing "暂不处理" both call keepExistingAndExit.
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

    // Shown while a picker error message is set. The button, a dismiss, or a later successful pick
    // in handleImportResult clears it.
    pickerError?.let { message ->
        AlertDialog(
            onDismissRequest = { pickerError = null },
            confirmButton = { TextButton(onClick = { pickerError = null }) { Text("知道了") } },
            text = { Text(message, fontFamily = wqyMicrohei) },
        )
    }

    // Back first leaves the failed-items view and only calls onNavigateBack from the phase panels;
    // the title switches with the same flag.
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
            // Checked first, so an open failed-items view hides whatever panel the phase would
            // pick. For example, if the user opens it while Paused, it stays on screen when the
            // phase moves to Uploading.
            showingFailedItems -> KehuaFailedItemsContent(
                values = padding,
                state = state,
                needsZipReselect = !engine.hasLocalItems,
                onStartImport = onFailedAction,
                onRetryItem = { scope.launch { engine.retryFailedItem(it) } },
            )

            // Idle, AwaitingResumeDecision, Failed and Canceled all share the intro. For Failed,
            // the phase object itself carries the message the intro prints above the button.
            state.phase == KehuaImportEngine.Phase.Idle ||
            state.phase == KehuaImportEngine.Phase.AwaitingResumeDecision ||
            state.phase is KehuaImportEngine.Phase.Failed ||
            state.phase == KehuaImportEngine.Phase.Canceled -> KehuaIntroContent(
                values = padding,
                phase = state.phase,
                hasCompletedBefore = state.hasCompletedBefore,
                onClick = onFailedAction,
            )

            // Extracting and Parsing show only a spinner, a label and a size-based time estimate,
            // because item counts are not shown yet.
            state.phase == KehuaImportEngine.Phase.Extracting ||
            state.phase == KehuaImportEngine.Phase.Parsing -> KehuaPreparingContent(
                values = padding,
                phase = state.phase,
                zipSizeBytes = state.zipSizeBytes,
            )

            // Uploading, Paused and Canceling share the progress panel. canOpen is true only when
            // Paused, so the failed list can be opened from here only while paused.
            state.phase == KehuaImportEngine.Phase.Uploading ||
            state.phase == KehuaImportEngine.Phase.Paused ||
            state.phase == KehuaImportEngine.Phase.Canceling -> KehuaProgressContent(
                values = padding,
                state = state,
                needRepickZip = !engine.hasLocalItems,
                onContinue = {
                    // Resume from local items when present, otherwise ask for the file again.
                    if (engine.hasLocalItems) scope.launch { engine.resume() }
                    else launchPicker()
                },
                onOpenFailed = { showingFailedItems = true },
                canOpen = state.phase == KehuaImportEngine.Phase.Paused,
            )

            // Completed opens the failed list only when the engine has per-item details; a bare
            // failure count with an empty list gives no open button.
            state.phase == KehuaImportEngine.Phase.Completed -> KehuaCompletionContent(
                values = padding,
                state = state,
                onHome = onNavigateBack,
                onRetry = onFailedAction,
                onFailedClick = { showingFailedItems = true },
                canOpen = state.failedItemDetails.isNotEmpty(),
            )
        }
    }
}

/**
 * Two weighted spacers split the free height, which centres the headline block and keeps the
 * button near the bottom above a fixed 48dp gap. hasCompletedBefore switches both the hint and the
 * button label.
 */
@Composable
private fun KehuaIntroContent(values: PaddingValues, phase: KehuaImportEngine.Phase, hasCompletedBefore: Boolean, onClick: () -> Unit) {
    val colors = appThemeFill()
    val fillColor = colors.fill
    val onFillColor = colors.onFill
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(paddingValues = values)
        .padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.weight(1.0f))
        // The headline is one annotated string so that only the trailing "!" is italic.
        Text(text = buildAnnotatedString {
            append("把珍藏的记忆，带过来 ~")
        withStyle(style = SpanStyle(fontStyle = FontStyle.Italic)) {
            append("!")
        }
        }, color = fillColor, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei, textAlign = TextAlign.Center, lineHeight = 40.sp)
        if (hasCompletedBefore) {
            Spacer(modifier = Modifier.height(height = 20.dp))
            Text(text = "如果还有未成功的内容，可以重新选择原 ZIP 尝试补传。已全部成功的账号不会重复导入。", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 14.sp, fontFamily = wqyMicrohei, textAlign = TextAlign.Center)
        } else {
            Spacer(modifier = Modifier.height(height = 20.dp))
            Text(text = "请保持网络畅通，并尽量留在本页面。中断后可以重新选择原 ZIP 继续，已成功的内容不会重复导入。", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp, fontFamily = wqyMicrohei, textAlign = TextAlign.Center, lineHeight = 20.sp)
        }
        Spacer(modifier = Modifier.weight(1.0f))
        // The smart cast to Phase.Failed exposes its message. Every other phase shows no error
        // line and no extra spacer.
        if (phase is Phase.Failed) {
            val message = phase.message
            Text(text = message, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontFamily = wqyMicrohei, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(height = 16.dp))
        }
        Button(onClick = onClick, modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = fillColor, contentColor = onFillColor, disabledContainerColor = fillColor.copy(alpha = 0.35f), disabledContentColor = onFillColor)) {
            val s = if (hasCompletedBefore) "选择原 ZIP 尝试补传" else "选择可话导出的 ZIP 文件"
            Text(text = s, color = onFillColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        }
        Spacer(modifier = Modifier.height(height = 48.dp))
    }
}

/**
 * 导入进行中的内容：阶段标题 + 动态/图片进度卡 + 失败统计 + 当前条目 +
 * 暂停时的继续按钮 + 常驻提示。
 */
@Composable
private fun KehuaProgressContent(
    values: PaddingValues,
    state: KehuaImportEngine.State,
    needRepickZip: Boolean,
    onContinue: () -> Unit,
    onOpenFailed: () -> Unit,
    canOpen: Boolean
) {
    val themeFill = appThemeFill()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = if (state.phase == KehuaImportEngine.Phase.Paused) "已暂停" else "正在导入",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "请保持网络在线，留在本页面直到全部完成。",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 13.sp,
            fontFamily = wqyMicrohei
        )

        Spacer(Modifier.height(24.dp))

        // ── 进度总览 ──
        ProgressCard(
            title = "动态",
            current = state.doneDiaries,
            total = state.totalDiaries
        )
        Spacer(Modifier.height(12.dp))
        // 图片进度 = 已完成图片数 + 当前条目按已上传字节折算出的部分图片数。
        val inFlightImagePartial = if (state.currentItemImageCount > 0 && state.currentItemTotalImageBytes > 0) {
            (state.currentItemImageCount.toLong() * state.currentItemUploadedImageBytes /
                state.currentItemTotalImageBytes).toInt().coerceIn(0, state.currentItemImageCount)
        } else 0
        // With 6 images in the current item and 3 MB of 10 MB uploaded, the partial is 6 × 3 / 10
        // = 1 by Long integer division, computed in Long so count × bytes cannot overflow Int.
        // With 40 images done, the card shows 41, capped at totalImages.
        ProgressCard(
            title = "图片",
            current = (state.doneImages + inFlightImagePartial).coerceAtMost(state.totalImages),
            total = state.totalImages
        )
        // The failure card and its spacer appear only once at least one item has failed.
        if (state.failedItems > 0) {
            Spacer(Modifier.height(12.dp))
            FailedSummaryCard(
                failedItems = state.failedItems,
                needRepickZip = needRepickZip,
                onClick = onOpenFailed,
                canOpen = canOpen
            )
        }

        Spacer(Modifier.height(24.dp))

        // ── 当前条目水皮 ──
        AnimatedVisibility(
            visible = state.currentItemSnippet != null,
            enter = fadeIn(), exit = fadeOut()
        ) {
            // AnimatedVisibility keeps this content composed while it fades out after the snippet
            // turns null.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            ) {
                // During that fade the snippet is already null, so the early return leaves the
                // card empty and KehuaProgressDetails is not called.
                if (state.currentItemSnippet == null) return@Surface
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    // The current item's date and opening text.
                    KehuaProgressDetails(state)
                    // 数字序列：1..total 的 pill，已完成 / 进行中 / 未到 用不同底色。One pill per image of
                    // the current item, filled as its images finish uploading.
                    val total = state.currentItemImageCount.coerceAtLeast(1)
                    // total is forced to at least 1, so one pill always shows even when the item has
                    // no image. cur is clamped into 0..total. With total 5 and cur 2, pills 01–02 are
                    // filled, 03 is active and 04–05 are plain.
                    val cur = inFlightImagePartial.coerceIn(0, total)
                    val range = 1..total
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        for (i in range) {
                            val filled = i <= cur
                            // When cur equals total, cur + 1 lies outside the range, so no pill is
                            // active and every pill is filled.
                            val active = i == cur + 1
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = when {
                                    filled -> MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
                                    active -> MaterialTheme.colorScheme.primaryContainer
                                    else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                                }
                            ) {
                                Box(
                                    modifier = Modifier
                                        .widthIn(min = 18.dp)
                                        .heightIn(min = 18.dp)
                                        .padding(horizontal = 4.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = i.toString().padStart(2, '0'),
                                        fontSize = 10.sp,
                                        fontFamily = wqyMicrohei,
                                        fontWeight = if (filled) FontWeight.Bold else FontWeight.Normal,
                                        color = when {
                                            filled -> MaterialTheme.colorScheme.onPrimary
                                            active -> MaterialTheme.colorScheme.onPrimaryContainer
                                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                                        }
                                    )
                                }
                            }
                            Spacer(Modifier.width(3.dp))
                        }
                    }
                    // 仅在有图片总字节时显示字节进度条。
                    if (state.currentItemTotalImageBytes > 0) {
                        Spacer(Modifier.height(8.dp))
                        // Float division clamped to 0..1. With 2.5 MB of 10 MB uploaded the bar is
                        // at 0.25, and an overshoot in the reported bytes still shows as full.
                        val ratio = (state.currentItemUploadedImageBytes.toFloat() /
                            state.currentItemTotalImageBytes.toFloat()).coerceIn(0f, 1f)
                        LinearProgressIndicator(
                            progress = { ratio },
                            modifier = Modifier.fillMaxWidth().height(3.dp),
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // The continue button appears only when Paused. Uploading and Canceling show progress with
        // no action.
        if (state.phase == KehuaImportEngine.Phase.Paused) {
            // 需要重选 ZIP 时先显示提示，按钮文案也随之切换。
            if (needRepickZip) {
                Text(
                    text = "上次的文件已不在当前会话中，请重新选择同一份 ZIP，会自动跳过已经传过的部分。",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
            }
            // onContinue resumes from local items when the engine has them, otherwise it opens the
            // picker, matching the label that needRepickZip selects.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = themeFill.fill,
                    contentColor = themeFill.onFill
                )
            ) {
                Text(
                    text = if (needRepickZip) "重新选择 ZIP 继续导入" else "继续导入",
                    color = themeFill.onFill,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            }
        }

        // 导入期间常驻提示：注意挂后台与网络。
        Text(
            text = "导入期间请保持屏幕亮着、网络连接，避免应用被系统挂起。一气呵成完成最稳妥。",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        // 底部垫出系统导航栏高度，避免提示文字被遮挡。
        Spacer(Modifier.navigationBarsPadding())
    }
}

// Renders the failed-import summary, the list of failed items and the content panel that wraps them.
@Composable
private fun KehuaFailedItemsContent(
    values: PaddingValues,
    state: KehuaImportEngine.State,
    needsZipReselect: Boolean,
    onStartImport: () -> Unit,
    onRetryItem: (String) -> Unit
) {
    // needsZipReselect changes three things at once: the hint text, a pick-ZIP button at the top,
    // and retry being disabled in the list below.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "有 ${state.failedItems} 条未导入成功",
            fontSize = 20.sp,
            fontFamily = wqyMicrohei,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (needsZipReselect) {
                "上次的 ZIP 已不在当前会话中，请重新选择原 ZIP 后再逐条补传。"
            } else {
                "可以逐条重新上传。若提示服务器仍在处理，请稍后再试。"
            },
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 13.sp,
            fontFamily = wqyMicrohei,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(14.dp))
        // This button calls the screen's launchPicker. The chosen file then goes through
        // handleImportResult like any other pick.
        if (needsZipReselect) {
            Button(
                onClick = onStartImport,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appThemeFill().fill,
                    contentColor = appThemeFill().onFill
                )
            ) {
                Text(
                    text = "选择 ZIP 并重新导入",
                    fontFamily = wqyMicrohei,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        // Retry is allowed only when local items exist and the engine is not canceling.
        FailedItemsList(
            items = state.failedItemDetails,
            retryingClientId = state.retryingClientId,
            canRetry = !needsZipReselect && state.phase != KehuaImportEngine.Phase.Canceling,
            onRetryItem = onRetryItem
        )
        Spacer(Modifier.navigationBarsPadding())
    }
}

@Composable
private fun FailedItemsList(
    items: List<KehuaImportEngine.FailedImportItem>,
    retryingClientId: String?,
    canRetry: Boolean,
    onRetryItem: (String) -> Unit
) {
    // An empty list draws nothing, not even the leading spacer.
    if (items.isEmpty()) return
    // Remembered once so the formatter is not rebuilt per item. Month and day are unpadded, so
    // single-digit values show no leading zero.
    val dateFormat = remember { SimpleDateFormat("yyyy 年 M 月 d 日", Locale.CHINA) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(10.dp))
        items.forEach { item ->
            val dateText = item.date?.let { dateFormat.format(it) } ?: "未知时间"
            // Matches by clientId, so only the card whose item is being retried shows the spinner.
            val isRetrying = retryingClientId == item.clientId
            // Only one item can be retried at a time.
            val retryClickable = canRetry && retryingClientId == null
            // Keyed on the callback and the item, so the lambda passed to the card stays the same
            // across recompositions unless one of them changes.
            val onRetry = remember(onRetryItem, item) { { onRetryItem(item.clientId) } }
            // hasLocalZip receives canRetry, so the label switches to the upload-ZIP wording
            // whenever retrying is not allowed at all, including while canceling.
            FailedItemCard(
                item = item,
                dateText = dateText,
                isRetrying = isRetrying,
                hasLocalZip = canRetry,
                canRetry = retryClickable,
                onRetry = onRetry
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

// Small state helpers the import screen's composables use to read the import state and store the picked Uri.
private fun readImportState(state: State<KehuaImportEngine.State>): KehuaImportEngine.State = state.value

/**
 * Writes straight into the given MutableState, so any composable that reads it recomposes with the
 * new Uri.
 */
private fun setPickedUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

@Composable
private fun KehuaPreparingContent(
    values: PaddingValues,
    phase: KehuaImportEngine.Phase,
    zipSizeBytes: Long
) {
    // Only Extracting and Parsing have labels; any other phase passed in gets an empty line under
    // the spinner.
    val text = when (phase) {
        KehuaImportEngine.Phase.Extracting -> "正在解压 ZIP……"
        KehuaImportEngine.Phase.Parsing -> "正在整理你的旧时光……"
        else -> ""
    }
    Box(
        modifier = Modifier.fillMaxSize().padding(values),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(strokeWidth = 3.dp)
            Spacer(Modifier.height(20.dp))
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                fontFamily = wqyMicrohei,
            )
            // 按 zip 大小估算一个大致耗时提示
            formatPreparingEta(zipSizeBytes)?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * For 300 MB: sizeText "300 MB", estSec 300 / 8.5 = 35, so "大约 1 分钟". For 2048 MB: "2.0 GB",
 * estSec 240, and (240 + 30) / 60 = 4 minutes. The +30 rounds to the nearest minute.
 */
private fun formatPreparingEta(zipSizeBytes: Long): String? {
    // An unknown or empty size, reported as zero or less, gives no estimate, and the caller then
    // skips the hint and its spacer.
    if (zipSizeBytes <= 0L) return null
    val mb = zipSizeBytes / 1024.0 / 1024.0
    val sizeText = when {
        // 1024 MB and above switches to GB with one decimal. Below that, whole MB are rounded by
        // %.0f, so 0.3 MB shows as "0 MB". Locale.US keeps the decimal point a dot.
        mb >= 1024 -> "%.1f GB".format(Locale.US, mb / 1024.0)
        else -> "%.0f MB".format(Locale.US, mb)
    }
    // 按约 8.5 MB/s 的吞吐估算秒数，至少 1 秒
    val estSec = (mb / 8.5).toInt().coerceAtLeast(1)
    val readable = when {
        // Under 30 s and under 90 s get fixed wording. The last branch starts at 90 s, which gives
        // (90 + 30) / 60 = 2 minutes.
        estSec < 30 -> "大约不到半分钟"
        estSec < 90 -> "大约 1 分钟"
        else -> "大约 ${(estSec + 30) / 60} 分钟"
    }
    return "压缩包 $sizeText，$readable，请稍等"
}

// Card that reports how many items failed to import and, when allowed, offers to open them.
@Composable
private fun FailedSummaryCard(
    failedItems: Int,

    needRepickZip: Boolean,

    onClick: () -> Unit,

    canOpen: Boolean,

    ) {

    // Shares its tinted error container with FailedItemCard so the summary and the list items look
    // alike.
    val shape = RoundedCornerShape(12.dp)

    val containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.28f)

    Surface(

        modifier = Modifier.fillMaxWidth(),

        shape = shape,

        color = containerColor,

    ) {

        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {

            Text(

                text = "有 $failedItems 条未导入成功",

                color = MaterialTheme.colorScheme.error,

                fontSize = 14.sp,

                fontWeight = FontWeight.Bold,

                fontFamily = wqyMicrohei,

            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(

                text = when {

                    // The branches are checked in order, so the reselect wording wins even when
                    // canOpen is true; the open button below still follows canOpen alone.
                    needRepickZip -> "重新选择原 ZIP 后，可以查看并补传这些内容。"

                    !canOpen -> "导入结束后可以查看失败内容并逐条重新上传。"

                    else -> "点击查看失败内容，可逐条重新上传。"

                },

                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),

                fontSize = 12.sp,

                fontFamily = wqyMicrohei,

            )

            // Only the TextButton opens the list; the card itself takes no clicks.
            if (canOpen) {

                Spacer(modifier = Modifier.height(10.dp))

                TextButton(

                    onClick = onClick,

                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                ) {

                    Text(

                        "查看失败内容",

                        fontFamily = wqyMicrohei,

                        fontSize = 13.sp,

                        fontWeight = FontWeight.Medium,

                    )

                }

            }

        }

    }

}

// Draws the card for one failed import item, with a retry button.
@Composable
private fun FailedItemCard(
    item: KehuaImportEngine.FailedImportItem,
    dateText: String,
    isRetrying: Boolean,
    hasLocalZip: Boolean,
    canRetry: Boolean,
    onRetry: () -> Unit
) {
    // Each card shows date, snippet (at most three lines), media summary, reason and one retry
    // button.
    val shape = RoundedCornerShape(12.dp)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.28f)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = dateText,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        fontFamily = wqyMicrohei
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = item.snippet,
                        fontSize = 14.sp,
                        fontFamily = wqyMicrohei,
                        lineHeight = 21.sp,
                        maxLines = 3
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            val mediaSummary = buildString {
                append("图片 ${item.imageCount} 张")
                // A video only adds a note to the summary; the image count is shown either way.
                if (item.hasVideo) {
                    append("，含视频（视频会跳过）")
                }
            }
            Text(
                text = mediaSummary,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )

            Spacer(Modifier.height(4.dp))
            Text(
                text = "原因：${item.reason}",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )

            Spacer(Modifier.height(10.dp))
            // Disabled while any retry is in flight or retrying is not allowed. The disabled
            // colours keep the theme fill at 35% alpha.
            Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                enabled = canRetry,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appThemeFill().fill,
                    contentColor = appThemeFill().onFill,
                    disabledContainerColor = appThemeFill().fill.copy(alpha = 0.35f),
                    disabledContentColor = appThemeFill().onFill
                )
            ) {
                // isRetrying implies canRetry is false, since a retry is in flight, so the spinner
                // always sits on a disabled button.
                if (isRetrying) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = appThemeFill().onFill
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "处理中...",
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        color = appThemeFill().onFill
                    )
                } else {
                    Text(
                        text = if (hasLocalZip) "重新导入" else "上传Zip文件到这里",
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        color = appThemeFill().onFill
                    )
                }
            }
        }
    }
}

/**
 * Follows the app's colour scheme, not the system setting: a background luminance under 0.5 counts
 * as dark.
 */
@Composable
private fun isAppDarkTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * Fixed card greys for dark and light themes; the indicator below uses the theme fill instead.
 */
@Composable
private fun progressCardBackground(): Color = Color(if (isAppDarkTheme()) 0xFF2A2A2D else 0xFFF1F1F1)

@Composable
private fun progressCardTrack(): Color = Color(if (isAppDarkTheme()) 0xFF3D3D40 else 0xFFDDDDDD)

@Composable
private fun progressCardIndicator(): Color = appThemeFill().fill

/**
 * With current 30 and total 120 the bar is at 0.25. With total 0 it divides by 1, so the bar
 * reflects current alone while the label still reads the raw "current / 0".
 */
@Composable
private fun ProgressCard(title: String, current: Int, total: Int) {
    // A total below 1 is treated as 1 so the division never hits zero.
    val ratio = (current.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = progressCardBackground()
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "$current / $total",
                    fontSize = 13.sp,
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            LinearProgressIndicator(
                progress = { ratio },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = progressCardIndicator(),
                trackColor = progressCardTrack()
            )
        }
    }
}

// Completion view of the import screen: the summary text, the failed-items card
// and the action buttons.
@Composable
private fun KehuaCompletionContent(
    values: PaddingValues,
    state: KehuaImportEngine.State,
    onHome: () -> Unit,
    onRetry: () -> Unit,
    onFailedClick: () -> Unit,
    canOpen: Boolean
) {
    // Fill colours are fetched once and reused for the home button and the retry link.
    val palette = appThemeFill()
    Column(
        Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))

        Box(
            Modifier
                .size(80.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text("✿", fontSize = 36.sp)
        }
        Spacer(Modifier.height(20.dp))
        Text("回忆已经回到你身边", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        Spacer(Modifier.height(8.dp))
        // With failures the text reports what moved and how many failed; otherwise it says
        // everything is done and nothing needs importing again.
        Text(
            if (state.failedItems > 0) "${state.doneDiaries} 条动态、${state.doneImages} 张图片已经迁移完成。有 ${state.failedItems} 条没有传成功。"
            else "${state.doneDiaries} 条动态、${state.doneImages} 张图片已经全部导入完成，不用再次导入。",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp,
            fontFamily = wqyMicrohei, textAlign = TextAlign.Center
        )

        // needRepickZip comes from jobOid being null here, not from the engine's local items as on
        // the progress panel.
        if (state.failedItemDetails.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            FailedSummaryCard(
                failedItems = state.failedItems,
                needRepickZip = state.jobOid == null,
                onClick = onFailedClick,
                canOpen = canOpen
            )
        }

        Spacer(Modifier.height(36.dp))
        Button(
            onClick = onHome,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.fill, contentColor = palette.onFill)
        ) {
            Text("回到首页", color = palette.onFill, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        }
        // The retry link follows the failure count, not the details list, so it can show even when
        // the summary card does not.
        if (state.failedItems > 0) {
            Spacer(Modifier.height(10.dp))
            TextButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                Text("选择原 ZIP 尝试补传", color = palette.fill, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            }
        }
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * Handles the ZIP picker's result. A cancelled pick changes nothing. With an unresolved conflict
 * the new ZIP replaces the old job; otherwise it starts (or, for the same ZIP, resumes) the import.
 */
private fun handleImportResult(
    scope: CoroutineScope,
    showingFailedItems: MutableState<Boolean>,
    pickerError: MutableState<String?>,
    engine: KehuaImportEngine,
    result: ActivityResult,
) {
    // A non-OK result, such as a cancelled pick, returns before any state is touched, so an
    // earlier error message stays up.
    if (result.resultCode != Activity.RESULT_OK) return
    val uri = ZipFilePickerActivity.parseResultUri(result.data)
    // An OK result with no readable Uri only shows an error; the engine is not called.
    if (uri == null) {
        pickerError.value = "没有读取到所选文件，请重新选择"
        return
    }
    // Clears any earlier error and leaves the failed-items view, so the phase panel shows the
    // import that follows.
    pickerError.value = null
    showingFailedItems.value = false
    scope.launch {
        // Reads the conflict inside the coroutine, so it sees the engine state when the coroutine
        // runs, after any keepExistingAndExit from the dialog.
        if (engine.state.value.pendingConflictJob != null) engine.discardExistingAndRestart(uri)
        else engine.startImport(uri)
    }
}

/**
 * The conflict dialog's choices. Giving up the old job asks for the new ZIP again, which then
 * replaces it; continuing the old job closes the conflict and asks for the old ZIP.
 */
@Composable
private fun KehuaImportConflictButtons(
    scope: CoroutineScope,
    engine: KehuaImportEngine,
    pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appContext: Context,
    setPickerError: (String?) -> Unit,
) {
    // Any exception from launching the picker is caught and shown in the picker error dialog
    // instead of propagating.
    fun launchPicker() {
        runCatching { pickerLauncher.launch(ZipFilePickerActivity.createIntent(appContext)) }
            .onFailure { setPickerError("无法打开文件选择，请稍后重试") }
    }
    Row {
        // Only opens the picker. The conflict stays pending, so the chosen ZIP is routed to
        // discardExistingAndRestart.
        TextButton(onClick = { launchPicker() }, content = KehuaImportScreenSingletons.discardAndReselectLabel)
        // keepExistingAndExit runs before the pick, so if it clears the pending conflict, the
        // chosen ZIP later goes to startImport rather than replacing the old job.
        TextButton(
            onClick = {
                engine.keepExistingAndExit()
                launchPicker()
            },
            content = KehuaImportScreenSingletons.continueOldTaskLabel,
        )
    }
}

package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.domain.model.CommentReplyTarget
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.ui.components.CommentComposer

private fun readDiaryInfo(state: MutableState<DiaryInfo?>): DiaryInfo? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun readContentDraft(state: MutableState<String>): String = state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProPromptOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeProPromptOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShareOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeShareOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCollectionSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeCollectionSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCollectionPage(state: MutableState<DiaryCollectionPage?>): DiaryCollectionPage? = state.value

private fun readSelectedCollections(state: MutableState<Set<String>>): Set<String> = state.value

private fun readInitialCollections(state: MutableState<Set<String>>): Set<String> = state.value

private fun readReplyComment(state: MutableState<Comment?>): Comment? = state.value

private fun readAudienceSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeAudienceSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readComposerContent(composer: CommentComposer): String = composer.content

private fun writeComposerContent(composer: CommentComposer, value: String) {
    composer.content = value
}

private fun readReplyTarget(composer: CommentComposer): CommentReplyTarget? = composer.replyTarget

private fun writeReplyTarget(composer: CommentComposer, value: CommentReplyTarget?) {
    composer.replyTarget = value
}

private fun readComposerPrivate(composer: CommentComposer): Boolean = composer.private

private fun writeComposerPrivate(composer: CommentComposer, value: Boolean) {
    composer.private = value
}

private fun loadDiary(
    scope: CoroutineScope,
    repository: DiaryRepository,
    diaryId: String,
    loading: MutableState<Boolean>,
    diary: MutableState<DiaryInfo?>,
    context: Context,
    entitlementRefresh: MutableState<Boolean>
) {
    // Returns right away; loading and diary are only updated later, by the request running inside
    // the coroutine.
    scope.launch {
        loadDiaryRequest(repository, diaryId, loading, diary, context, entitlementRefresh)
    }
}

private fun loadCollections(
    scope: CoroutineScope,
    repository: DiaryRepository,
    page: MutableState<DiaryCollectionPage?>,
    selectedIds: MutableState<Set<String>>,
    context: Context
) {
    scope.launch {
        loadCollectionsRequest(repository, page, selectedIds, context)
    }
}

private fun openCollectionSheet(
    diary: MutableState<DiaryInfo?>,
    selectedIds: MutableState<Set<String>>,
    initialIds: MutableState<Set<String>>,
    page: MutableState<DiaryCollectionPage?>,
    collectionSheetOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: DiaryRepository,
    context: Context
) {
    // Preselect the collection the diary currently belongs to, if any
    val currentIds = readDiaryInfo(diary)
        ?.diary
        ?.collectionOid
        ?.takeUnless { it.isBlank() }
        ?.let { setOf(it) }
        ?: emptySet()
    // A blank collectionOid gives an empty set, the same as no collection. Selected and initial
    // start equal, so dismissing without a change hits the early return and saves nothing.
    setSelectedCollections(selectedIds, currentIds)
    setInitialCollections(initialIds, currentIds)
    // The page is cleared before the sheet opens so it never shows collections from an earlier
    // load; loadCollections fills it again asynchronously.
    setCollectionPage(page, null)
    writeCollectionSheetOpen(collectionSheetOpen, true)
    loadCollections(scope, repository, page, selectedIds, context)
}

private fun onCollectionSheetDismissed(
    scope: CoroutineScope,
    collectionSheetOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    initialIds: MutableState<Set<String>>,
    page: MutableState<DiaryCollectionPage?>,
    repository: DiaryRepository,
    diaryId: String,
    context: Context,
    diary: MutableState<DiaryInfo?>
) {
    // The sheet closes on every dismissal, before the unchanged-selection check and before any
    // save starts.
    writeCollectionSheetOpen(collectionSheetOpen, false)
    // Nothing to save when the selection is unchanged
    if (readSelectedCollections(selectedIds) == readInitialCollections(initialIds)) {
        return
    }
    // Only the first selected id is saved; it is null when the selection was emptied.
    val selectedId = readSelectedCollections(selectedIds).firstOrNull()
    // The title is read now, from whatever page is loaded at dismissal. It is null when the page
    // has not loaded yet or holds no collection with that id.
    val collectionName = readCollectionPage(page)
        ?.collections
        ?.firstOrNull { it.oid == selectedId }
        ?.title
    // The save runs in a coroutine, so this function returns before it finishes.
    scope.launch {
        onCollectionSheetDismissedRequest(
            repository,
            diaryId,
            collectionName,
            selectedIds,
            context,
            selectedId,
            diary,
            initialIds
        )
    }
}

private fun onAudienceSelected(
    scope: CoroutineScope,
    repository: DiaryRepository,
    diaryId: String,
    savingAudience: MutableState<Boolean>,
    diary: MutableState<DiaryInfo?>,
    context: Context,
    audienceError: MutableState<String?>,
    newAudience: DiaryAudience
) {
    // The same scope is used to launch the request and is also passed into it.
    scope.launch {
        onAudienceSelectedRequest(
            repository,
            diaryId,
            newAudience,
            scope,
            savingAudience,
            diary,
            context,
            audienceError
        )
    }
}

private fun onDiaryEditProRequested(
    context: Context,
    proPromptOpen: MutableState<Boolean>
) {
    // The prompt is closed before the membership screen opens, so it is not still showing on
    // return.
    proPromptOpen.value = false
    ProActivity.open(context, MembershipEntrySource.DIARY_EDIT)
}

@Composable
private fun DiaryDetailSkeleton(modifier: Modifier = Modifier) {
    // Every placeholder uses the surface text colour at 5% alpha, so the blocks stay faint on
    // light and dark themes alike.
    val fill = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
    Column(modifier = modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
        Box(
            modifier = Modifier
                .width(104.dp)
                .height(12.dp)
                .background(fill, RoundedCornerShape(4.dp))
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Four text-line placeholders; the last is 58% wide, like the short final line of a
        // paragraph.
        repeat(4) { line ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (line == 3) .58f else 1f)
                    .height(17.dp)
                    .background(fill, RoundedCornerShape(5.dp))
            )
            Spacer(modifier = Modifier.height(11.dp))
        }
        Spacer(modifier = Modifier.height(18.dp))
        // Image placeholder; at a 1.7 aspect ratio a 340dp-wide block is 200dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.7f)
                .background(fill, RoundedCornerShape(10.dp))
        )
        Spacer(modifier = Modifier.height(28.dp))
        // Avatar circle followed by a name bar, vertically centred on each other.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(fill, CircleShape)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Box(
                modifier = Modifier
                    .width(128.dp)
                    .height(14.dp)
                    .background(fill, RoundedCornerShape(5.dp))
            )
        }
    }
}

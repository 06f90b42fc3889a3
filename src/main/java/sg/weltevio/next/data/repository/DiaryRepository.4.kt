package sg.weltevio.next.data.repository

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.local.DiaryDao
import sg.weltevio.next.domain.model.Diary

class DiaryRepository(
    private val diaryService: DiaryService,
    private val diaryDao: DiaryDao,
    private val versionService: DiaryVersionService
) {
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 内存中的全量日记集合。 */
    internal val diaryMemoryCache = MutableStateFlow<List<Diary>>(emptyList())

    /** 缓存
     * Save Generation 序号，每次调用 [saveDiaries] 写入缓存前递增。 */
    internal val diarySaveGeneration = AtomicLong(0)

    /** 本地删除的日记 OID，[saveDiaries] 会跳过这些条目。 */
    private val locallyDeletedDiaryOidsFlow = MutableStateFlow<Set<String>>(emptySet())

    /** 串行化 saveDiaries 的写内存缓存与 DAO 清空写入。 */
    private val diaryCacheWriteMutex = Mutex()

    /** 串行化 own 日记分页请求。 */
    private val ownDiaryPageMutex = Mutex()

    private val ownDiaryPageState = MutableStateFlow(OwnDiaryPaginationState())

    suspend fun saveDiaries(diaries: List<Diary>, collectionFieldsComplete: Boolean = false) {
        diaryCacheWriteMutex.withLock {
            // 不入库已本地删除的日记
            val incoming = diaries.filterNot { it.oid in locallyDeletedDiaryOidsFlow.value }
            val memoryByOid = diaryMemoryCache.value.associateBy { it.oid }

            // 若内存为空，从 DAO 拉取同 OID
            val daoDiariesByOid = if (memoryByOid.isEmpty()) {
                incoming.mapNotNull { diaryDao.getDiaryByOid(it.oid) }.associateBy { it.oid }
            } else {
                emptyMap()
            }

            val existingByOid = memoryByOid + daoDiariesByOid
            val preserved = incoming.map { diary ->
                val existing = existingByOid[diary.oid]
                // A blank incoming title keeps the known collection unless the caller says
                // collection fields are complete. In that case blanks are written as given.
                if (!collectionFieldsComplete && existing != null &&
                    diary.collectionTitle.isNullOrBlank() &&
                    !existing.collectionTitle.isNullOrBlank()
                ) {
                    diary.copy(
                        collectionOid = existing.collectionOid,
                        collectionTitle = existing.collectionTitle
                    )
                } else {
                    diary
                }
            }
            // The generation is taken inside the lock, so each save gets a distinct, rising
            // number, and the launched sync receives the one for the list it was given.
            val generation = diarySaveGeneration.incrementAndGet()
            diaryMemoryCache.value = preserved
            cacheDiariesForDetail(preserved)
            diaryDao.clearAndInsert(preserved)
            // The sync runs outside the lock, so saveDiaries does not wait for it. SupervisorJob
            // keeps one failed sync from cancelling the others.
            if (!collectionFieldsComplete && preserved.any { it.collectionTitle.isNullOrBlank() }) {
                repositoryScope.launch {
                    saveDiariesCollectionSync(generation, preserved)
                }
            }
        }
    }

    /** 保存首页日记。若内存条目多于首页且全部属于 [ownerOid]（或所有者为空），
     *  则保留首页之外的已加载条目，同 OID 时以首页条目为准。 */
    suspend fun saveUserInfoDiaries(ownerOid: String, firstPage: List<Diary>) {
        val inMemory = diaryMemoryCache.value

        // Owners that are blank count as matching. For example, with 50 in memory and a 20-item
        // first page, the result is the 20 fresh diaries plus every cached diary whose OID is not
        // among them.
        val safeInput = if (
            inMemory.isNotEmpty() &&
            inMemory.size > firstPage.size &&
            inMemory.none { diary ->
                diary.ownerOid.isNotBlank() && diary.ownerOid != ownerOid
            }
        ) {
            val freshOids = firstPage.map { it.oid }.toSet()
            val preservedExtras = inMemory.filter { it.oid !in freshOids }
            firstPage + preservedExtras
        } else {
            firstPage
        }
        saveDiaries(safeInput)
    }

    /**
     * 判断服务端首页数据与已载入的分页状态是否不一致，需要重新刷新。
     *
     * @param serverTotal  服务端返回的总数。
     * @param serverFirstPage  服务端返回的首页日记列表。
     */
    fun shouldRefreshOwnDiaryPagination(
        serverTotal: Int,
        serverFirstPage: List<Diary>
    ): Boolean {
        val state = ownDiaryPageState.value
        // 1. 状态未初始化：本地从无到有，必须刷新
        if (!state.initialized) {
            return true
        }
        // 2. 总数发生变更：新增或删除条目
        val knownTotal = state.total
        // A null total is unknown and is not compared.
        if (knownTotal != null && knownTotal != serverTotal) {
            return true
        }
        // 3. 条目已修改：取当前载入的首批条目与服务端同条目比较
        val firstPageOids = state.firstPageOids
        if (firstPageOids.isEmpty()) {
            // 首批无条目，无法判断更改
            return false
        }
        // Order matters here. If the server returns fewer items than were loaded, the lists differ
        // and a refresh follows.
        val serverFirstOids = serverFirstPage.take(firstPageOids.size).map { it.oid }
        return serverFirstOids != firstPageOids
    }

    /**
     * 从服务端重新拉取 own 日记首页。
     *
     * @param preserveLoadedPages 为 true 时保留已载入的分页内容
     */
    suspend fun refreshOwnDiaries(preserveLoadedPages: Boolean = false): Result<OwnDiaryPageLoad> {
        // The wait for the mutex happens inside the timeout block.
        return withOwnDiaryPageTimeout {
            ownDiaryPageMutex.withLock {
                fetchOwnDiaryPage(
                    reset = true,
                    preserveLoadedPages = preserveLoadedPages
                )
            }
        }
    }

}

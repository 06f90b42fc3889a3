/*
 * Tests the Room AppDatabase, opened under the same name and with the same migrations as the app,
 * on three fronts. The first is rows written under a version 33 schema surviving the migrations.
 * The second is DAO clears that keep the owner's diaries and pull moments. The third is the rules
 * for outgoing chat messages and pinned chats. open() records the database in db so @After can
 * close it.
 */
package sg.weltevio.next.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.Moment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null if a test fails before opening, and close() then does nothing.
     */
    private var db: AppDatabase? = null

    // Built the way NextApplication builds it.
    private fun open(): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "next_db")
            .addMigrations(MIGRATION_33_34, MIGRATION_34_35, MIGRATION_35_36)
            .fallbackToDestructiveMigration()
            .build()
            .also { db = it }

    @After
    fun close() {
        db?.close()
    }

    @Test
    fun version33DataSurvivesTheMigrations() = runBlocking {
        // The old file is created directly at the path Room will open. The databases folder is
        // made first because openOrCreateDatabase does not create parent folders.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("next_db").apply { parentFile?.mkdirs() }, null).use { old ->
            old.execSQL("CREATE TABLE `moments` (`oid` TEXT NOT NULL, `matched_diary_oid` TEXT NOT NULL, `matched_diary_content` TEXT, `diary_oid` TEXT NOT NULL, `rank` INTEGER NOT NULL, `score` REAL NOT NULL, `diaryCreatedAt` INTEGER NOT NULL, `matched_diary_owner_oid` TEXT NOT NULL, `matched_diary_owner_name` TEXT, `matched_diary_owner_gender` TEXT, `matched_diary_owner_description` TEXT, `matched_diary_owner_avatar_path` TEXT, `matchedDiaryOwnerAvatarFrameId` TEXT, `matched_diary_images` TEXT NOT NULL, `isLiked` INTEGER NOT NULL, `available` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `createdAt` INTEGER, `isPromotional` INTEGER NOT NULL, `canLike` INTEGER NOT NULL, `canDismiss` INTEGER NOT NULL, `ad` TEXT, PRIMARY KEY(`oid`))")
            old.execSQL("CREATE TABLE `diaries` (`oid` TEXT NOT NULL, `content` TEXT NOT NULL, `visibility` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `liked` INTEGER NOT NULL, `likeCount` INTEGER NOT NULL, `commentCount` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, `ownerOid` TEXT NOT NULL, `ownerName` TEXT NOT NULL, `images` TEXT NOT NULL, `genderFilter` TEXT NOT NULL, `allowEcho` INTEGER NOT NULL, `allowPull` INTEGER NOT NULL, `visibleOnProfile` INTEGER NOT NULL, `visibleToFriends` INTEGER NOT NULL, `visibleToStrangers` INTEGER NOT NULL, PRIMARY KEY(`oid`))")
            old.execSQL("CREATE TABLE `chat_list_items` (`ownerId` TEXT NOT NULL, `chatOid` TEXT NOT NULL, `lastReadMessageOid` TEXT, `lastMessageAt` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `isLitOnly` INTEGER NOT NULL, PRIMARY KEY(`ownerId`, `chatOid`))")
            old.execSQL("CREATE TABLE `cached_chat_messages` (`owner_id` TEXT NOT NULL, `chat_oid` TEXT NOT NULL, `cache_key` TEXT NOT NULL, `oid` TEXT NOT NULL, `user_oid` TEXT NOT NULL, `type` TEXT NOT NULL, `text` TEXT, `payload` TEXT, `client_msg_id` TEXT, `sent_at` INTEGER NOT NULL, `status` TEXT NOT NULL, `revoke_deadline_at` INTEGER, `is_pending` INTEGER NOT NULL, `show_pending_status` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_from_me` INTEGER NOT NULL, PRIMARY KEY(`owner_id`, `chat_oid`, `cache_key`))")
            old.execSQL("CREATE TABLE `chat_dictionaries` (`ownerId` TEXT NOT NULL, `chatOid` TEXT NOT NULL, `peerUser` TEXT NOT NULL, `lastMessage` TEXT, PRIMARY KEY(`ownerId`, `chatOid`))")
            old.execSQL("CREATE TABLE `friend_updates` (`oid` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `name` TEXT NOT NULL, `gender` TEXT NOT NULL, `avatarPath` TEXT, `avatarFrameId` TEXT, `timestamp` INTEGER NOT NULL, `remark` TEXT, PRIMARY KEY(`ownerId`, `oid`))")
            // One diary and one chat row, with unreadCount 3, to carry across the migrations.
            old.execSQL("INSERT INTO diaries VALUES ('d1', 'kept', 'public', 1000, 0, 2, 0, 0, 'u1', 'Ann', '[]', 'none', 1, 1, 1, 1, 1)")
            old.execSQL("INSERT INTO chat_list_items VALUES ('u1', 'c1', NULL, 5, 1, 3, 0)")
            // Marking the file as version 33 makes Room run the migrations from 33 upward.
            old.version = 33
        }

        val database = open()
        val diary = database.diaryDao().getDiaryByOid("d1")!!
        assertEquals("kept", diary.content)
        // Columns added after version 33 come back null or false for old rows.
        assertNull(diary.editedAt)
        assertNull(diary.collectionOid)
        val chat = database.chatListDao().getChatListItem("u1", "c1")!!
        assertEquals(3, chat.unreadCount)
        assertFalse(chat.isPinned)
    }

    @Test
    fun ownerRowsAndPullMomentsAreKeptByTheirClears() = runBlocking {
        val database = open()
        val diaries = database.diaryDao()
        diaries.insertDiaries(
            listOf(
                Diary("a", "old", "public", Date(1_000), ownerOid = "me"),
                Diary("b", "new", "public", Date(2_000), ownerOid = "me"),
                Diary("p", "pinned", "public", Date(500), isPinned = true, ownerOid = "me"),
                Diary("x", "someone else", "public", Date(3_000), ownerOid = "other"),
            )
        )
        // Removes every diary not owned by me, so x goes.
        diaries.clearForeignDiaries("me")
        // Pinned diaries come first and the rest follow newest first: p, pinned at 500, then b at
        // 2000, then a at 1000.
        assertEquals(listOf("p", "b", "a"), diaries.getDiariesForOwner("me").first().map { it.oid })
        assertNull(diaries.getDiaryByOid("x"))

        val moments = database.momentDao()
        // One moment on the PULL diary and one ordinary moment.
        moments.insertMoments(listOf(Moment("pull", "m1", diary_oid = "PULL", rank = 0, score = 1f), Moment("echo", "m2", diary_oid = "a", rank = 0, score = 1f)))
        // The replace keeps the PULL moment and swaps the rest for the new list, so echo goes and
        // echo2 arrives.
        moments.replaceUnreadMomentsPreservingPull(listOf(Moment("echo2", "m3", diary_oid = "b", rank = 0, score = 1f)))
        assertEquals(setOf("pull", "echo2"), moments.getAllMoments().first().map { it.oid }.toSet())
    }

    @Test
    fun outgoingMessagesAndPinnedChatsFollowTheirRules() = runBlocking {
        val database = open()
        val messages = database.cachedChatMessageDao()
        // Every message sits in chat c1 under cache key k1, and only the oid and the pending flags
        // vary.
        fun message(oid: String, pending: Boolean) = CachedChatMessage(
            "me", "c1", "k1", oid, "me", "text", "hi", null, "k1", Date(1_000), "sent", null,
            isPending = pending, showPendingStatus = pending, isFailed = false, isFromMe = true,
        )
        // A local copy that has been sent but not yet confirmed.
        messages.upsertOutgoingMessage(message("local-k1", pending = true))
        // The pending row under key k1 is marked as failed.
        messages.markInterruptedOutgoing("me", "c1", "k1")
        assertTrue(messages.getMessage("me", "c1", "k1")!!.isFailed)
        // The server-confirmed copy takes the same cache key.
        messages.upsertMessage(message("srv-1", pending = false))
        // A confirmed row is not replaced by a late outgoing copy.
        messages.upsertOutgoingMessage(message("local-k1", pending = true))
        assertEquals("srv-1", messages.getMessage("me", "c1", "k1")!!.oid)

        val chats = database.chatListDao()
        // recent has the latest message at 300 but is not pinned.
        chats.insertChatListItems(
            listOf(
                ChatListItemEntity("me", "recent", null, 300, false, 0),
                ChatListItemEntity("me", "pin2", null, 100, false, 0, isPinned = true, pinnedAt = 20),
                ChatListItemEntity("me", "pin1", null, 200, false, 0, isPinned = true, pinnedAt = 10),
            )
        )
        chats.markLitOnly("me", listOf("recent"))
        val list = chats.getChatListByOwner("me").first()
        // Both pinned chats come before recent despite its later message, and pin1, pinned at 10,
        // comes before pin2, pinned at 20.
        assertEquals(listOf("pin1", "pin2", "recent"), list.map { it.chatOid })
        // markLitOnly set the flag on recent, which is last in the list.
        assertTrue(list.last().isLitOnly)
    }
}

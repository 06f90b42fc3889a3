package sg.weltevio.next.data.local

import androidx.room.RoomDatabase

/**
 * Room generates the subclass that implements these DAO accessors.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun momentDao(): MomentDao
    abstract fun diaryDao(): DiaryDao
    abstract fun chatListDao(): ChatListDao
    abstract fun cachedChatMessageDao(): CachedChatMessageDao
    abstract fun chatDictionaryDao(): ChatDictionaryDao
    abstract fun friendUpdateDao(): FriendUpdateDao
}

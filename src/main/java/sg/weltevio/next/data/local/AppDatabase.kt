/*
 * Declares the Room database over six entity tables at schema version 36. The listed type
 * converters apply to every entity and DAO. It exposes six DAO accessors that Room implements.
 */
package sg.weltevio.next.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import sg.weltevio.next.domain.model.ChatUserUpdate
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.Moment

/**
 * Raising version needs a matching Migration, as MIGRATION_35_36 does for 36, unless the builder
 * allows destructive fallback; exportSchema false means no schema JSON is written.
 */
@Database(
    entities = [
        Moment::class,
        Diary::class,
        ChatListItemEntity::class,
        CachedChatMessage::class,
        ChatDictionaryEntity::class,
        ChatUserUpdate::class,
    ],
    version = 36,
    exportSchema = false,
)
@TypeConverters(
    DateConverters::class,
    DiaryImageConverters::class,
    GenderFilterConverters::class,
    AdDecisionConverters::class,
    ChatConverters::class,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun momentDao(): MomentDao
    abstract fun diaryDao(): DiaryDao
    abstract fun chatListDao(): ChatListDao
    abstract fun cachedChatMessageDao(): CachedChatMessageDao
    abstract fun chatDictionaryDao(): ChatDictionaryDao
    abstract fun friendUpdateDao(): FriendUpdateDao
}

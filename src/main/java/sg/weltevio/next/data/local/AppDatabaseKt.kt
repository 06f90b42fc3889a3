/*
 * Defines Room migrations for versions 33 to 36 and the mapping from a cached chat row to the
 * domain Message. Each migration only adds columns, so existing rows keep their data.
 */
@file:JvmName("AppDatabaseKt")

package sg.weltevio.next.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import sg.weltevio.next.domain.model.Message

val MIGRATION_33_34 = object : Migration(33, 34) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The new column is nullable, so existing diaries read editedAt as null.
        db.execSQL("ALTER TABLE diaries ADD COLUMN editedAt INTEGER")
    }
}

val MIGRATION_34_35 = object : Migration(34, 35) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE diaries ADD COLUMN collectionOid TEXT")
        db.execSQL("ALTER TABLE diaries ADD COLUMN collectionTitle TEXT")
    }
}

val MIGRATION_35_36 = object : Migration(35, 36) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // ALTER TABLE needs a DEFAULT to add a NOT NULL column to existing rows; 0 leaves every
        // existing chat unpinned and unmuted, while pinnedAt stays null.
        db.execSQL("ALTER TABLE chat_list_items ADD COLUMN isPinned INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE chat_list_items ADD COLUMN isMuted INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE chat_list_items ADD COLUMN pinnedAt INTEGER")
    }
}

/**
 * Copies the fields one to one, so a new cached column reaches Message only if it is also added
 * here.
 */
fun CachedChatMessage.toDomain(): Message = Message(
    oid = oid,
    userOid = userOid,
    type = type,
    text = text,
    payload = payload,
    clientMsgId = clientMsgId,
    createdAt = createdAt,
    status = status,
    revokeDeadlineAt = revokeDeadlineAt,
    isPending = isPending,
    showPendingStatus = showPendingStatus,
    isFailed = isFailed,
)

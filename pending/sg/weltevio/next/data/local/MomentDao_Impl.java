/*
 * Stores and reads Moment rows in the SQLite table moments through Room, turning each Moment into
 * 22 columns and back again. The constructor builds one insert adapter and seven reusable delete
 * or update statements. Each write method runs a suspending Callable inside its own transaction,
 * and the two composite methods run the interface's default bodies inside withTransaction.
 * getAllMoments returns a Flow that runs its query again whenever the moments table changes. The
 * image and ad fields are stored as text, using the two converter instances held by this object
 * for both writing and reading.
 */
package sg.weltevio.next.data.local;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import sg.weltevio.next.domain.model.AdDecision;
import sg.weltevio.next.domain.model.DiaryImage;
import sg.weltevio.next.domain.model.Moment;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MomentDao_Impl implements MomentDao {
  // Every statement, transaction and Flow in this class goes through this one database instance.
  private final RoomDatabase __db;

  // Writes whole Moment objects using INSERT OR REPLACE. A row that clashes with an existing row
  // on a unique or primary key constraint replaces that row instead of failing.
  private final EntityInsertionAdapter<Moment> __insertionAdapterOfMoment;

  // One converter instance per DAO serves both directions: it serialises the image list in bind
  // and parses it back in getAllMoments.
  private final DiaryImageConverters __diaryImageConverters = new DiaryImageConverters();

  // Converts the optional ad decision to and from a nullable text column. The same instance is
  // used when writing and when reading.
  private final AdDecisionConverters __adDecisionConverters = new AdDecisionConverters();

  // Each SharedSQLiteStatement wraps one fixed SQL string and is reused across calls. Every
  // acquire must be matched by a release, which the methods below do in finally blocks.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfClearNonPullMoments;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMomentByOid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMomentsByDiaryOid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMomentsByOwnerOid;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLikeStatusByDiaryOid;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLikeStatusByMomentOid;

  // Builds the adapter and statement objects once per DAO. Each SQL string is returned by
  // createQuery and compiled when its statement is first used.
  public MomentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMoment = new EntityInsertionAdapter<Moment>(__db) {
      @Override
      protected String createQuery() {
        // The column order here sets the placeholder indexes 1 to 22 used in bind. It also matches
        // the argument order of the Moment constructor in getAllMoments, so adding or moving a
        // column means changing all three places together.
        return "INSERT OR REPLACE INTO `moments` (`oid`,`matched_diary_oid`,`matched_diary_content`,`diary_oid`,`rank`,`score`,`diaryCreatedAt`,`matched_diary_owner_oid`,`matched_diary_owner_name`,`matched_diary_owner_gender`,`matched_diary_owner_description`,`matched_diary_owner_avatar_path`,`matchedDiaryOwnerAvatarFrameId`,`matched_diary_images`,`isLiked`,`available`,`deleted`,`createdAt`,`isPromotional`,`canLike`,`canDismiss`,`ad`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Moment entity) {
        // oid, matched_diary_oid, diary_oid and matched_diary_owner_oid are bound without a null
        // check, so the entity must hold a value for them.
        statement.bindString(1, entity.getOid());
        statement.bindString(2, entity.getMatched_diary_oid());
        // Nullable text columns are bound as SQL NULL when absent. On read, isNull turns such a
        // column back into a Java null.
        if (entity.getMatched_diary_content() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMatched_diary_content());
        }
        statement.bindString(4, entity.getDiary_oid());
        statement.bindLong(5, entity.getRank());
        // The score is widened to double for storage and read back with getFloat. The stored value
        // therefore returns exactly to its original float.
        statement.bindDouble(6, entity.getScore());
        statement.bindLong(7, entity.getDiaryCreatedAt());
        statement.bindString(8, entity.getMatched_diary_owner_oid());
        if (entity.getMatched_diary_owner_name() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMatched_diary_owner_name());
        }
        if (entity.getMatched_diary_owner_gender() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getMatched_diary_owner_gender());
        }
        if (entity.getMatched_diary_owner_description() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMatched_diary_owner_description());
        }
        if (entity.getMatched_diary_owner_avatar_path() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMatched_diary_owner_avatar_path());
        }
        if (entity.getMatchedDiaryOwnerAvatarFrameId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getMatchedDiaryOwnerAvatarFrameId());
        }
        // The image list is stored as one string produced by the converter. It is bound with no
        // null check, so the converter's result is expected to be non-null.
        final String _tmp = __diaryImageConverters.fromDiaryImages(entity.getMatched_diary_images());
        statement.bindString(14, _tmp);
        // Booleans are stored as the integers 1 or 0. The reader treats any non-zero value as
        // true.
        final int _tmp_1 = entity.isLiked() ? 1 : 0;
        statement.bindLong(15, _tmp_1);
        final int _tmp_2 = entity.getAvailable() ? 1 : 0;
        statement.bindLong(16, _tmp_2);
        final int _tmp_3 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(17, _tmp_3);
        // createdAt is a nullable Long. A missing value is stored as NULL instead of 0, which
        // keeps an unset time separate from the epoch.
        if (entity.getCreatedAt() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getCreatedAt());
        }
        final int _tmp_4 = entity.isPromotional() ? 1 : 0;
        statement.bindLong(19, _tmp_4);
        final int _tmp_5 = entity.getCanLike() ? 1 : 0;
        statement.bindLong(20, _tmp_5);
        final int _tmp_6 = entity.getCanDismiss() ? 1 : 0;
        statement.bindLong(21, _tmp_6);
        // The ad converter may return null, which is stored as NULL. On read, that NULL is passed
        // back to toAdDecision.
        final String _tmp_7 = __adDecisionConverters.fromAdDecision(entity.getAd());
        if (_tmp_7 == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, _tmp_7);
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM moments";
        return _query;
      }
    };
    this.__preparedStmtOfClearNonPullMoments = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row except those whose diary_oid is exactly 'PULL'. For example, rows with
        // diary_oid 'PULL', 'd1' and 'd2' leave only the 'PULL' row.
        final String _query = "DELETE FROM moments WHERE diary_oid != 'PULL'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMomentByOid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes the single moment with this oid. An unknown oid deletes nothing and is not an
        // error.
        final String _query = "DELETE FROM moments WHERE oid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMomentsByDiaryOid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every moment attached to the given diary_oid.
        final String _query = "DELETE FROM moments WHERE diary_oid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMomentsByOwnerOid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every moment whose matched diary belongs to the given owner, whatever their
        // diary_oid.
        final String _query = "DELETE FROM moments WHERE matched_diary_owner_oid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLikeStatusByDiaryOid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets isLiked on every row that matched the given diary, so all moments pointing at one
        // diary change together.
        final String _query = "UPDATE moments SET isLiked = ? WHERE matched_diary_oid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLikeStatusByMomentOid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets isLiked on one row only, chosen by its own oid rather than by the matched diary.
        final String _query = "UPDATE moments SET isLiked = ? WHERE oid = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertMoments(final List<Moment> moments, final Continuation<? super Unit> $completion) {
    // Runs the Callable in a coroutine, and the true flag asks Room to use its transaction
    // context. The caller suspends until the work finishes and gets Unit back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Inserting the whole list in one transaction makes it all or nothing. If any row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row already
        // inserted.
        __db.beginTransaction();
        try {
          // An empty list writes no rows, and the transaction still commits.
          __insertionAdapterOfMoment.insert(moments);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAndInsert(final List<Moment> moments,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default body inside withTransaction. Every DAO call that body makes
    // joins one transaction and is rolled back together if any step throws.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MomentDao.DefaultImpls.clearAndInsert(MomentDao_Impl.this, moments, __cont), $completion);
  }

  @Override
  public Object replaceUnreadMomentsPreservingPull(final List<Moment> moments,
      final Continuation<? super Unit> $completion) {
    // Uses the same pattern as clearAndInsert. The default body's calls, which may include
    // clearNonPullMoments and insertMoments, commit or roll back as one unit.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MomentDao.DefaultImpls.replaceUnreadMomentsPreservingPull(MomentDao_Impl.this, moments, __cont), $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins and released in the outer
        // finally, so it goes back for reuse even if beginning or ending the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // The number of rows affected is discarded. Clearing an already empty table succeeds
            // in the same way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearNonPullMoments(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquire, transaction and release follow the same order as clearAll. Rows whose diary_oid
        // is 'PULL' survive the delete.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearNonPullMoments.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearNonPullMoments.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteMomentByOid(final String oid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMomentByOid.acquire();
        int _argIndex = 1;
        // The statement has a single placeholder, filled with the oid before the transaction
        // starts.
        _stmt.bindString(_argIndex, oid);
        try {
          __db.beginTransaction();
          try {
            // Deletes at most the rows matching the bound oid. Zero matches completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMomentByOid.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteMomentsByDiaryOid(final String diaryOid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMomentsByDiaryOid.acquire();
        int _argIndex = 1;
        // Binds the diary id to the only placeholder. Every matching row is deleted in one
        // statement.
        _stmt.bindString(_argIndex, diaryOid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMomentsByDiaryOid.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteMomentsByOwnerOid(final String ownerOid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMomentsByOwnerOid.acquire();
        int _argIndex = 1;
        // Binds the owner id, so one call removes that owner's moments across all diaries.
        _stmt.bindString(_argIndex, ownerOid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMomentsByOwnerOid.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateLikeStatusByDiaryOid(final String diaryOid, final boolean liked,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLikeStatusByDiaryOid.acquire();
        int _argIndex = 1;
        // liked is converted to 1 or 0 to match how isLiked is stored, and it fills placeholder 1
        // before the diary id fills placeholder 2. Swapping them would compare the diary column to
        // a number.
        final int _tmp = liked ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, diaryOid);
        try {
          __db.beginTransaction();
          try {
            // Rows matching no diary are left as they are. This only updates existing rows and
            // never inserts a missing one.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLikeStatusByDiaryOid.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateLikeStatusByMomentOid(final String momentOid, final boolean liked,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLikeStatusByMomentOid.acquire();
        int _argIndex = 1;
        final int _tmp = liked ? 1 : 0;
        // Uses the same 1 or 0 encoding and the same placeholder order as the diary variant, but
        // matches on the moment's own oid.
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, momentOid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLikeStatusByMomentOid.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Moment>> getAllMoments() {
    // Newest diaries come first, and ties on diaryCreatedAt are ordered by rank ascending. For
    // example, rows (100, rank 2), (200, rank 5) and (100, rank 1) come out as (200, 5), (100, 1),
    // (100, 2).
    final String _sql = "SELECT * FROM moments ORDER BY diaryCreatedAt DESC, rank ASC";
    // The query has no placeholders, so it is acquired with zero arguments and reused for every
    // emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow watches the moments table, and each change to that table runs the Callable again to
    // emit a fresh list. The false flag means the read does not open a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"moments"}, new Callable<List<Moment>>() {
      @Override
      public List<Moment> call() throws Exception {
        // Each emission opens a new cursor and closes it in the finally block, even if mapping a
        // row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, not once per row. A missing
          // column throws before any row is read.
          final int _cursorIndexOfOid = CursorUtil.getColumnIndexOrThrow(_cursor, "oid");
          final int _cursorIndexOfMatchedDiaryOid = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_oid");
          final int _cursorIndexOfMatchedDiaryContent = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_content");
          final int _cursorIndexOfDiaryOid = CursorUtil.getColumnIndexOrThrow(_cursor, "diary_oid");
          final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
          final int _cursorIndexOfDiaryCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "diaryCreatedAt");
          final int _cursorIndexOfMatchedDiaryOwnerOid = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_owner_oid");
          final int _cursorIndexOfMatchedDiaryOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_owner_name");
          final int _cursorIndexOfMatchedDiaryOwnerGender = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_owner_gender");
          final int _cursorIndexOfMatchedDiaryOwnerDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_owner_description");
          final int _cursorIndexOfMatchedDiaryOwnerAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_owner_avatar_path");
          final int _cursorIndexOfMatchedDiaryOwnerAvatarFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "matchedDiaryOwnerAvatarFrameId");
          final int _cursorIndexOfMatchedDiaryImages = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_diary_images");
          final int _cursorIndexOfIsLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiked");
          final int _cursorIndexOfAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "available");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfIsPromotional = CursorUtil.getColumnIndexOrThrow(_cursor, "isPromotional");
          final int _cursorIndexOfCanLike = CursorUtil.getColumnIndexOrThrow(_cursor, "canLike");
          final int _cursorIndexOfCanDismiss = CursorUtil.getColumnIndexOrThrow(_cursor, "canDismiss");
          final int _cursorIndexOfAd = CursorUtil.getColumnIndexOrThrow(_cursor, "ad");
          // Sizing the list to the cursor's row count avoids growing the array while rows are
          // added.
          final List<Moment> _result = new ArrayList<Moment>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Moment _item;
            final String _tmpOid;
            // Columns written without a null check are read straight with getString, with no
            // isNull test.
            _tmpOid = _cursor.getString(_cursorIndexOfOid);
            final String _tmpMatchedDiaryOid;
            _tmpMatchedDiaryOid = _cursor.getString(_cursorIndexOfMatchedDiaryOid);
            final String _tmpMatched_diary_content;
            if (_cursor.isNull(_cursorIndexOfMatchedDiaryContent)) {
              _tmpMatched_diary_content = null;
            } else {
              _tmpMatched_diary_content = _cursor.getString(_cursorIndexOfMatchedDiaryContent);
            }
            final String _tmpDiaryOid;
            _tmpDiaryOid = _cursor.getString(_cursorIndexOfDiaryOid);
            final int _tmpRank;
            _tmpRank = _cursor.getInt(_cursorIndexOfRank);
            final float _tmpScore;
            // The score column is read as a float to fit Moment's field, matching the double that
            // bind stored.
            _tmpScore = _cursor.getFloat(_cursorIndexOfScore);
            final long _tmpDiaryCreatedAt;
            _tmpDiaryCreatedAt = _cursor.getLong(_cursorIndexOfDiaryCreatedAt);
            final String _tmpMatchedDiaryOwnerOid;
            _tmpMatchedDiaryOwnerOid = _cursor.getString(_cursorIndexOfMatchedDiaryOwnerOid);
            final String _tmpMatchedDiaryOwnerName;
            if (_cursor.isNull(_cursorIndexOfMatchedDiaryOwnerName)) {
              _tmpMatchedDiaryOwnerName = null;
            } else {
              _tmpMatchedDiaryOwnerName = _cursor.getString(_cursorIndexOfMatchedDiaryOwnerName);
            }
            final String _tmpMatchedDiaryOwnerGender;
            if (_cursor.isNull(_cursorIndexOfMatchedDiaryOwnerGender)) {
              _tmpMatchedDiaryOwnerGender = null;
            } else {
              _tmpMatchedDiaryOwnerGender = _cursor.getString(_cursorIndexOfMatchedDiaryOwnerGender);
            }
            final String _tmpMatchedDiaryOwnerDescription;
            if (_cursor.isNull(_cursorIndexOfMatchedDiaryOwnerDescription)) {
              _tmpMatchedDiaryOwnerDescription = null;
            } else {
              _tmpMatchedDiaryOwnerDescription = _cursor.getString(_cursorIndexOfMatchedDiaryOwnerDescription);
            }
            final String _tmpMatchedDiaryOwnerAvatarPath;
            if (_cursor.isNull(_cursorIndexOfMatchedDiaryOwnerAvatarPath)) {
              _tmpMatchedDiaryOwnerAvatarPath = null;
            } else {
              _tmpMatchedDiaryOwnerAvatarPath = _cursor.getString(_cursorIndexOfMatchedDiaryOwnerAvatarPath);
            }
            final String _tmpMatchedDiaryOwnerAvatarFrameId;
            if (_cursor.isNull(_cursorIndexOfMatchedDiaryOwnerAvatarFrameId)) {
              _tmpMatchedDiaryOwnerAvatarFrameId = null;
            } else {
              _tmpMatchedDiaryOwnerAvatarFrameId = _cursor.getString(_cursorIndexOfMatchedDiaryOwnerAvatarFrameId);
            }
            final List<DiaryImage> _tmpMatched_diary_images;
            final String _tmp;
            // The images text is read without a null check and handed to the converter. This
            // mirrors bind, which always stores a string.
            _tmp = _cursor.getString(_cursorIndexOfMatchedDiaryImages);
            _tmpMatched_diary_images = __diaryImageConverters.toDiaryImages(_tmp);
            final boolean _tmpIsLiked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsLiked);
            // Any non-zero integer maps to true, so isLiked stored as 1 reads back as true and 0
            // as false.
            _tmpIsLiked = _tmp_1 != 0;
            final boolean _tmpAvailable;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAvailable);
            _tmpAvailable = _tmp_2 != 0;
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final Long _tmpCreatedAt;
            // A NULL createdAt becomes a null Long instead of 0, keeping rows whose time was never
            // set separate.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final boolean _tmpIsPromotional;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPromotional);
            _tmpIsPromotional = _tmp_4 != 0;
            final boolean _tmpCanLike;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfCanLike);
            _tmpCanLike = _tmp_5 != 0;
            final boolean _tmpCanDismiss;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfCanDismiss);
            _tmpCanDismiss = _tmp_6 != 0;
            final AdDecision _tmpAd;
            final String _tmp_7;
            // A NULL ad column is passed to the converter as null. Whatever toAdDecision returns
            // for null becomes the Moment's ad.
            if (_cursor.isNull(_cursorIndexOfAd)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfAd);
            }
            _tmpAd = __adDecisionConverters.toAdDecision(_tmp_7);
            // The arguments follow the same order as the columns in the insert query. A change to
            // Moment's constructor must be reflected here and in bind.
            _item = new Moment(_tmpOid,_tmpMatchedDiaryOid,_tmpMatched_diary_content,_tmpDiaryOid,_tmpRank,_tmpScore,_tmpDiaryCreatedAt,_tmpMatchedDiaryOwnerOid,_tmpMatchedDiaryOwnerName,_tmpMatchedDiaryOwnerGender,_tmpMatchedDiaryOwnerDescription,_tmpMatchedDiaryOwnerAvatarPath,_tmpMatchedDiaryOwnerAvatarFrameId,_tmpMatched_diary_images,_tmpIsLiked,_tmpAvailable,_tmpDeleted,_tmpCreatedAt,_tmpIsPromotional,_tmpCanLike,_tmpCanDismiss,_tmpAd);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The shared query object is released only when this Callable is finalized, because every
      // emission of the Flow reruns the same query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list, so no converter classes are required from outside. The two converters
  // used here are constructed by the fields above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Implements the playlist storage operations against a SqlDatabase. The constructor builds two
 * entity writers, one inserting all four columns and one deleting by sub_title, plus a shared
 * statement that empties the table, all tied to the same database. Write methods run one statement
 * inside their own transaction, which commits only if setTransactionSuccessful is reached before
 * endTransaction. Read methods instead open a one-off query and map its cursor. Each statement or
 * cursor obtained inside a try is released or closed in its finally block, so a failing query
 * still gives it back.
 */
package app.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import cursors.ColumnIndexes;
import cursors.CursorQueries;
import persistence.EntityWriter;
import persistence.SharedSqlStatement;
import persistence.SqlDatabase;
import persistence.SqlQuery;
import statements.SqlStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistDaoImpl implements PlaylistDao {
  public final SqlDatabase __db;

  public final EntityWriter<PlaylistEntity> __insertionAdapterOfPlaylistEntity;

  public final EntityWriter<PlaylistEntity> __deletionAdapterOfPlaylistEntity;

  public final SharedSqlStatement __preparedStmtOfDeleteAll;

  public PlaylistDaoImpl(final SqlDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistEntity = new EntityWriter<PlaylistEntity>(__db, 1) {
      @Override
      public String createQuery() {
        // With OR ABORT, a row that breaks a table constraint makes the statement fail and throw
        // instead of replacing the stored row.
        return "INSERT OR ABORT INTO `PlaylistEntity` (`main_title`,`sub_title`,`lastModified`,`length`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SqlStatement statement,
          final PlaylistEntity entity) {
        // Parameter positions follow the column list: 1 main_title, 2 sub_title, 3 lastModified, 4
        // length; null strings need bindNull rather than bindString.
        if (entity.mainTitle == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.mainTitle);
        }
        if (entity.subTitle == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.subTitle);
        }
        // Both fields are primitive longs, so they are bound directly with no null case.
        statement.bindLong(3, entity.lastModified);
        statement.bindLong(4, entity.length);
      }
    };
    this.__deletionAdapterOfPlaylistEntity = new EntityWriter<PlaylistEntity>(__db, 0) {
      @Override
      public String createQuery() {
        // Rows are matched only by sub_title, so every row sharing the entity's sub_title is
        // removed whatever its other fields; a null sub_title matches nothing, since = NULL is
        // never true in SQL.
        return "DELETE FROM `PlaylistEntity` WHERE `sub_title` = ?";
      }

      @Override
      public void bind(final SqlStatement statement,
          final PlaylistEntity entity) {
        if (entity.subTitle == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.subTitle);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSqlStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every playlist row is removed.
        final String _query = "DELETE FROM PlaylistEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PlaylistEntity playlistEntity) {
    __db.ensureNotSuspended();
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The writer's statement is released in an inner finally so it goes back even when
      // executeInsert throws; the outer finally then ends the transaction without a commit.
      final SqlStatement _stmt = __insertionAdapterOfPlaylistEntity.acquire();
      try {
        __insertionAdapterOfPlaylistEntity.bind(_stmt, playlistEntity);
        _stmt.executeInsert();
      } finally {
        __insertionAdapterOfPlaylistEntity.release(_stmt);
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.ensureNotSuspended();
    // Unlike insert and delete, the statement is acquired before the main-thread check and
    // released only after endTransaction in the same finally.
    final SqlStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(final PlaylistEntity playlistEntity) {
    __db.ensureNotSuspended();
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      final SqlStatement _stmt = __deletionAdapterOfPlaylistEntity.acquire();
      try {
        __deletionAdapterOfPlaylistEntity.bind(_stmt, playlistEntity);
        _stmt.executeUpdateDelete();
      } finally {
        __deletionAdapterOfPlaylistEntity.release(_stmt);
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Boolean existsBySubTitle(final String sub_title) {
    // LIKE treats % and _ in the argument as wildcards, and SQLite's LIKE ignores ASCII letter
    // case by default, so "rock" also finds "Rock". EXISTS yields a single row of 0 or 1, so the
    // null branches below only cover a missing row or a null value.
    final String _sql = "SELECT EXISTS(SELECT * FROM PlaylistEntity WHERE sub_title LIKE ?)";
    // The second argument matches the placeholder count: 1 here, 0 in getAll.
    final SqlQuery _statement = SqlQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sub_title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sub_title);
    }
    __db.ensureNotSuspended();
    final Boolean _result;
    final Cursor _cursor = CursorQueries.query(__db, _statement, false, null);
    try {
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        if (_tmp == null) {
          _result = null;
        } else {
          // Any non-zero value maps to true: 1 gives TRUE, 0 gives FALSE.
          _result = _tmp != 0;
        }
      } else {
        _result = null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    return _result;
  }

  @Override
  public List<PlaylistEntity> getAll() {
    final String _sql = "SELECT * FROM PlaylistEntity";
    final SqlQuery _statement = SqlQuery.acquire(_sql, 0);
    __db.ensureNotSuspended();
    final Cursor _cursor = CursorQueries.query(__db, _statement, false, null);
    final List<PlaylistEntity> _result;
    try {
      // Indexes are looked up by column name once before the loop, so the column order of SELECT *
      // does not matter.
      final int _cursorIndexOfMainTitle = ColumnIndexes.indexOf(_cursor, "main_title");
      final int _cursorIndexOfSubTitle = ColumnIndexes.indexOf(_cursor, "sub_title");
      final int _cursorIndexOfLastModified = ColumnIndexes.indexOf(_cursor, "lastModified");
      final int _cursorIndexOfLength = ColumnIndexes.indexOf(_cursor, "length");
      // getCount sizes the list up front; an empty table yields an empty list, never null.
      _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpMainTitle;
        if (_cursor.isNull(_cursorIndexOfMainTitle)) {
          _tmpMainTitle = null;
        } else {
          _tmpMainTitle = _cursor.getString(_cursorIndexOfMainTitle);
        }
        final String _tmpSubTitle;
        if (_cursor.isNull(_cursorIndexOfSubTitle)) {
          _tmpSubTitle = null;
        } else {
          _tmpSubTitle = _cursor.getString(_cursorIndexOfSubTitle);
        }
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final PlaylistEntity _item = new PlaylistEntity(_tmpMainTitle,_tmpSubTitle,_tmpLastModified,_tmpLength);
        _result.add(_item);
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    return _result;
  }
}

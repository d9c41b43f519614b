/*
 * Implements ContactDao over a RoomDatabase with hand-written SQL. Inserts use a reusable
 * insertion adapter that binds each Contact's thirteen fields in column order. Deletes reuse one
 * shared prepared statement, and search builds a fresh query on each call and maps every cursor
 * row back to a Contact. Writes run inside a transaction, and every method first asserts that it
 * is not inside a suspending transaction.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorlarix.starlink.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContactDao_Impl implements ContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Contact> __insertionAdapterOfContact;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row whose key already exists is overwritten instead of failing, so
        // inserting the same list twice leaves one copy of each contact.
        return "INSERT OR REPLACE INTO `contact` (`uid`,`accountID`,`usercode`,`username`,`id`,`hospital`,`department`,`name`,`pinyin`,`weight`,`color`,`type`,`state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        // The order must match the column list above, because the array index plus one is the SQL
        // placeholder: uid binds to ?1 and state to ?13.
        Object[] columns = {value.getUid(), value.getAccountID(), value.getUsercode(), value.getUsername(),
                value.getId(), value.getHospital(), value.getDepartment(), value.getName(), value.getPinyin(),
                value.getWeight(), value.getColor(), value.getType(), value.getState()};
        for (int i = 0; i < columns.length; i++) {
          if (columns[i] == null) {
            stmt.bindNull(i + 1);
          } else if (columns[i] instanceof Integer) {
            stmt.bindLong(i + 1, (Integer) columns[i]);
          } else {
            stmt.bindString(i + 1, (String) columns[i]);
          }
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM contact";
      }
    };
  }

  @Override
  public List<Contact> search(String key) {
    // LIKE with % on both sides matches the key anywhere in the text. SQLite's LIKE ignores case
    // for ASCII letters, so "zh" also matches "ZHANG".
    final String _sql = "SELECT * FROM contact WHERE ?1 = '' OR name LIKE '%' || ?1 || '%' OR pinyin LIKE '%' || ?1 || '%' OR usercode LIKE '%' || ?1 || '%' OR username LIKE '%' || ?1 || '%' ORDER BY weight";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // One binding fills every ?1 in the query.
    _statement.bindString(1, key);
    __db.assertNotSuspendingTransaction();
    // false tells DBUtil not to copy the cursor into memory, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count so the list needn't grow.
      final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Contact _item = new Contact();
        _item.setUid(string(_cursor, "uid"));
        _item.setAccountID(string(_cursor, "accountID"));
        _item.setUsercode(string(_cursor, "usercode"));
        _item.setUsername(string(_cursor, "username"));
        _item.setId(string(_cursor, "id"));
        _item.setHospital(string(_cursor, "hospital"));
        _item.setDepartment(string(_cursor, "department"));
        _item.setName(string(_cursor, "name"));
        _item.setPinyin(string(_cursor, "pinyin"));
        _item.setWeight(integer(_cursor, "weight"));
        _item.setColor(integer(_cursor, "color"));
        _item.setType(integer(_cursor, "type"));
        _item.setState(integer(_cursor, "state"));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released back to Room's pool even when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  private static String string(Cursor cursor, String column) {
    // getColumnIndexOrThrow fails at once if the table lacks a column the entity expects.
    return cursor.getString(cursor.getColumnIndexOrThrow(column));
  }

  private static Integer integer(Cursor cursor, String column) {
    final int index = cursor.getColumnIndexOrThrow(column);
    // isNull is checked first because getInt would turn a NULL into 0.
    return cursor.isNull(index) ? null : cursor.getInt(index);
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so a later deleteAll can reuse
      // it.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(List<Contact> contacts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction, so either the whole list is stored or none of it is.
      __insertionAdapterOfContact.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every column is a String or an Integer.
    return Collections.emptyList();
  }
}

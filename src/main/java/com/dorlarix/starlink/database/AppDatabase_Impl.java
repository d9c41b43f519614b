/*
 * Implements the abstract database for Room. createOpenHelper builds a RoomOpenHelper delegate at
 * schema version 3 that creates, drops, validates and opens the user and contact tables, then
 * passes it to the configured SQLite helper factory. The invalidation tracker watches the same two
 * tables, and clearAllTables empties both in one transaction. The DAO getters each create their
 * implementation once, on first call, and cache it in a volatile field shared across threads. Room
 * calls createOpenHelper and createInvalidationTracker while it builds the database.
 */
package com.dorlarix.starlink.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ContactDao;
import unnamed.ContactDao_Impl;
import unnamed.UserDao;
import unnamed.UserDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unlocked first check in userDao sees a fully built DAO that another thread
  // stored.
  public volatile UserDao _userDao;

  // Cached the same way as _userDao, for contactDao.
  public volatile ContactDao _contactDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 3 is the schema version. The two strings after the delegate are the identity hash and
    // the legacy hash, which Room compares with the hash stored in room_master_table when it opens
    // the file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      // creates the tables and records the schema identity hash
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must match the expected map in onValidateSchema. color and
        // imageIndex are NOT NULL because User holds them as int.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT NOT NULL, `tenantId` TEXT, `accountID` TEXT, `usercode` TEXT, `username` TEXT, `name` TEXT, `userID` TEXT, `departmentID` TEXT, `departmentName` TEXT, `institutionID` TEXT, `token` TEXT, `nickName` TEXT, `pinyin` TEXT, `phone` TEXT, `weight` INTEGER, `color` INTEGER NOT NULL, `imageIndex` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // Unlike user, contact leaves color nullable. Besides uid, only state is NOT NULL, which
        // matches the expected contact map in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`uid` TEXT NOT NULL, `accountID` TEXT, `usercode` TEXT, `username` TEXT, `id` TEXT, `hospital` TEXT, `department` TEXT, `name` TEXT, `pinyin` TEXT, `weight` INTEGER, `color` INTEGER, `type` INTEGER, `state` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // room_master_table keeps a single row, id 42, holding the identity hash. INSERT OR
        // REPLACE overwrites that row instead of adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first string passed to RoomOpenHelper below. Change both
        // together with the schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '94443b41496201455344c564772663c6')");
      }

      // drops the tables and notifies the registered callbacks
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS keeps the drop from failing when a table was never created.
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        // mCallbacks is checked for null before each loop, so no callbacks run when it is null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Adds no schema work of its own. It only forwards the freshly created database to any
      // registered callbacks.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the tracker and the callbacks run, so anything they reach through it sees
        // this opened _db.
        mDatabase = _db;
        // Sets up change tracking on this connection before user callbacks run, so their writes
        // are already tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations alter the tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // compares the tables found in the database with the expected ones
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes a name, a type affinity, a NOT NULL flag, a position in the primary
        // key (1 for uid, 0 otherwise), a default value (none here) and a source flag. The
        // capacity of 17 equals the number of user columns.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(17);
        _columnsUser.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, 1));
        _columnsUser.put("tenantId", new TableInfo.Column("tenantId", "TEXT", false, 0, null, 1));
        _columnsUser.put("accountID", new TableInfo.Column("accountID", "TEXT", false, 0, null, 1));
        _columnsUser.put("usercode", new TableInfo.Column("usercode", "TEXT", false, 0, null, 1));
        _columnsUser.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, 1));
        _columnsUser.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUser.put("userID", new TableInfo.Column("userID", "TEXT", false, 0, null, 1));
        _columnsUser.put("departmentID", new TableInfo.Column("departmentID", "TEXT", false, 0, null, 1));
        _columnsUser.put("departmentName", new TableInfo.Column("departmentName", "TEXT", false, 0, null, 1));
        _columnsUser.put("institutionID", new TableInfo.Column("institutionID", "TEXT", false, 0, null, 1));
        _columnsUser.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, 1));
        _columnsUser.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0, null, 1));
        _columnsUser.put("pinyin", new TableInfo.Column("pinyin", "TEXT", false, 0, null, 1));
        _columnsUser.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsUser.put("weight", new TableInfo.Column("weight", "INTEGER", false, 0, null, 1));
        _columnsUser.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, 1));
        _columnsUser.put("imageIndex", new TableInfo.Column("imageIndex", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        // TableInfo.read inspects the table as it exists in the file. The equals call compares
        // columns, foreign keys and indices, so a changed type or nullability on either side fails
        // the check.
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        // The method returns on the first mismatch, so when user differs, contact is not checked.
        // The message includes both layouts for diagnosis.
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.dorlarix.starlink.model.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // The same check for contact's thirteen columns, where only uid and state are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(13);
        _columnsContact.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, 1));
        _columnsContact.put("accountID", new TableInfo.Column("accountID", "TEXT", false, 0, null, 1));
        _columnsContact.put("usercode", new TableInfo.Column("usercode", "TEXT", false, 0, null, 1));
        _columnsContact.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, 1));
        _columnsContact.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, 1));
        _columnsContact.put("hospital", new TableInfo.Column("hospital", "TEXT", false, 0, null, 1));
        _columnsContact.put("department", new TableInfo.Column("department", "TEXT", false, 0, null, 1));
        _columnsContact.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsContact.put("pinyin", new TableInfo.Column("pinyin", "TEXT", false, 0, null, 1));
        _columnsContact.put("weight", new TableInfo.Column("weight", "INTEGER", false, 0, null, 1));
        _columnsContact.put("color", new TableInfo.Column("color", "INTEGER", false, 0, null, 1));
        _columnsContact.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsContact.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContact = new TableInfo("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(_db, "contact");
        if (!_infoContact.equals(_existingContact)) {
          return new RoomOpenHelper.ValidationResult(false, "contact(com.dorlarix.starlink.model.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        // Both tables matched, so the open proceeds and no message is needed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "94443b41496201455344c564772663c6", "6ffb1a677ddb0f2b3f753ec331e9440e");
    // Packs the database name and the callback above into the configuration the factory expects.
    // The factory taken from config decides which SQLite helper is actually built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public androidx.room.InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and the tracker follows
    // only user and contact.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "user","contact");
  }

  @Override
  public void clearAllTables() {
    // Applies Room's main-thread check. The builder's allowMainThreadQueries setting decides
    // whether that check rejects the UI thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction. If either throws, setTransactionSuccessful is skipped
      // and endTransaction in finally rolls the work back, so both tables keep their rows.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `contact`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing, so Room
    // can match them against the converters given when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the set stays empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The list is empty, so Room has no automatic steps between schema versions.
    final List<Migration> _autoMigrations = Arrays.asList();
    return _autoMigrations;
  }

  @Override
  public UserDao userDao() {
    // Once the DAO is cached, the fast path returns it without locking. Inside the lock, the
    // second check makes racing threads share one UserDao_Impl instead of each creating its own.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    // Same double-checked pattern as userDao, locking on the same database object.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }
}

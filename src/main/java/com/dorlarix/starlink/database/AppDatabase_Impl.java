package com.dorlarix.starlink.database;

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
import unnamed.cp;
import unnamed.el;
import unnamed.gf;
import unnamed.l2;
import unnamed.po;
import unnamed.qo;
import unnamed.s6;
import unnamed.t6;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  public volatile UserDao _userDao;

  public volatile ContactDao _contactDao;

  @Override
  public qo h(t6 config) {
    final el _openCallback = new el(config, new el.a(3) {
      // creates the tables and records the schema identity hash
      @Override
      public void a(po _db) {
        // Column types and NOT NULL flags here must match the expected map in g(). color and
        // imageIndex are NOT NULL because User holds them as int.
        _db.g("CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT NOT NULL, `tenantId` TEXT, `accountID` TEXT, `usercode` TEXT, `username` TEXT, `name` TEXT, `userID` TEXT, `departmentID` TEXT, `departmentName` TEXT, `institutionID` TEXT, `token` TEXT, `nickName` TEXT, `pinyin` TEXT, `phone` TEXT, `weight` INTEGER, `color` INTEGER NOT NULL, `imageIndex` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // Unlike user, color here is nullable. Only uid and state are NOT NULL.
        _db.g("CREATE TABLE IF NOT EXISTS `contact` (`uid` TEXT NOT NULL, `accountID` TEXT, `usercode` TEXT, `username` TEXT, `id` TEXT, `hospital` TEXT, `department` TEXT, `name` TEXT, `pinyin` TEXT, `weight` INTEGER, `color` INTEGER, `type` INTEGER, `state` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.g("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first string passed to el below. Change both
        // together with the schema.
        _db.g("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '94443b41496201455344c564772663c6')");
      }

      // drops the tables and notifies the registered callbacks
      @Override
      public void b(po _db) {
        _db.g("DROP TABLE IF EXISTS `user`");
        _db.g("DROP TABLE IF EXISTS `contact`");
        // h is checked for null before each loop, so no callbacks run when it is null.
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(po _db) {
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(po _db) {
        // a_4 is assigned before v and the callbacks run, so anything they reach through a_4 sees
        // this opened _db.
        a_4 = _db;
        v(_db);
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void f(po _db) {
        s6.a(_db);
      }

      // compares the tables found in the database with the expected ones
      @Override
      public el.b g(po _db) {
        // Capacity 17 matches the 17 columns of the user table. Each entry mirrors the CREATE
        // TABLE text: only uid has true and 1, matching TEXT NOT NULL PRIMARY KEY.
        final HashMap<String, cp.a> _columnsUser = new HashMap<String, cp.a>(17);
        _columnsUser.put("uid", new cp.a("uid", "TEXT", true, 1, null, 1));
        _columnsUser.put("tenantId", new cp.a("tenantId", "TEXT", false, 0, null, 1));
        _columnsUser.put("accountID", new cp.a("accountID", "TEXT", false, 0, null, 1));
        _columnsUser.put("usercode", new cp.a("usercode", "TEXT", false, 0, null, 1));
        _columnsUser.put("username", new cp.a("username", "TEXT", false, 0, null, 1));
        _columnsUser.put("name", new cp.a("name", "TEXT", false, 0, null, 1));
        _columnsUser.put("userID", new cp.a("userID", "TEXT", false, 0, null, 1));
        _columnsUser.put("departmentID", new cp.a("departmentID", "TEXT", false, 0, null, 1));
        _columnsUser.put("departmentName", new cp.a("departmentName", "TEXT", false, 0, null, 1));
        _columnsUser.put("institutionID", new cp.a("institutionID", "TEXT", false, 0, null, 1));
        _columnsUser.put("token", new cp.a("token", "TEXT", false, 0, null, 1));
        _columnsUser.put("nickName", new cp.a("nickName", "TEXT", false, 0, null, 1));
        _columnsUser.put("pinyin", new cp.a("pinyin", "TEXT", false, 0, null, 1));
        _columnsUser.put("phone", new cp.a("phone", "TEXT", false, 0, null, 1));
        _columnsUser.put("weight", new cp.a("weight", "INTEGER", false, 0, null, 1));
        _columnsUser.put("color", new cp.a("color", "INTEGER", true, 0, null, 1));
        _columnsUser.put("imageIndex", new cp.a("imageIndex", "INTEGER", true, 0, null, 1));
        final HashSet<cp.b> _foreignKeysUser = new HashSet<cp.b>(0);
        final HashSet<cp.d> _indicesUser = new HashSet<cp.d>(0);
        final cp _infoUser = new cp("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final cp _existingUser = cp.a(_db, "user");
        // user is checked first, so a mismatch here returns before contact is examined. The
        // message carries both the expected and the found layout.
        if (!_infoUser.equals(_existingUser)) {
          return new el.b(false, "user(com.dorlarix.starlink.model.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // Capacity 13 matches the contact columns. Keep it in step with the CREATE TABLE above.
        final HashMap<String, cp.a> _columnsContact = new HashMap<String, cp.a>(13);
        _columnsContact.put("uid", new cp.a("uid", "TEXT", true, 1, null, 1));
        _columnsContact.put("accountID", new cp.a("accountID", "TEXT", false, 0, null, 1));
        _columnsContact.put("usercode", new cp.a("usercode", "TEXT", false, 0, null, 1));
        _columnsContact.put("username", new cp.a("username", "TEXT", false, 0, null, 1));
        _columnsContact.put("id", new cp.a("id", "TEXT", false, 0, null, 1));
        _columnsContact.put("hospital", new cp.a("hospital", "TEXT", false, 0, null, 1));
        _columnsContact.put("department", new cp.a("department", "TEXT", false, 0, null, 1));
        _columnsContact.put("name", new cp.a("name", "TEXT", false, 0, null, 1));
        _columnsContact.put("pinyin", new cp.a("pinyin", "TEXT", false, 0, null, 1));
        _columnsContact.put("weight", new cp.a("weight", "INTEGER", false, 0, null, 1));
        _columnsContact.put("color", new cp.a("color", "INTEGER", false, 0, null, 1));
        _columnsContact.put("type", new cp.a("type", "INTEGER", false, 0, null, 1));
        _columnsContact.put("state", new cp.a("state", "INTEGER", true, 0, null, 1));
        final HashSet<cp.b> _foreignKeysContact = new HashSet<cp.b>(0);
        final HashSet<cp.d> _indicesContact = new HashSet<cp.d>(0);
        final cp _infoContact = new cp("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final cp _existingContact = cp.a(_db, "contact");
        if (!_infoContact.equals(_existingContact)) {
          return new el.b(false, "contact(com.dorlarix.starlink.model.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        // Reached only when both tables matched.
        return new el.b(true, null);
      }

      @Override
      public void e(po _db) {
      }
    }, "94443b41496201455344c564772663c6", "6ffb1a677ddb0f2b3f753ec331e9440e");
    final qo.b _sqliteConfig = qo.b.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final qo _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public androidx.room.InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only user and contact are listed. A new table must be named here as well as in the CREATE
    // statements.
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "user","contact");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // One entry per DAO, each taking its list from that DAO's getRequiredConverters.
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends l2>> o() {
    // Empty, so no auto-migration specs or auto-migrations are declared.
    final HashSet<Class<? extends l2>> _autoMigrationSpecsSet = new HashSet<Class<? extends l2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<gf> j(
      final Map<Class<? extends l2>, l2> autoMigrationSpecsMap) {
    final List<gf> _autoMigrations = Arrays.asList();
    return _autoMigrations;
  }

  @Override
  public UserDao userDao() {
    // Lazy, double-checked creation: the volatile field allows the unlocked fast path, and the
    // check inside the lock keeps one UserDao per database.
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
    // Same pattern, locking on this as userDao does, so the two creations serialize against each
    // other.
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

/*
 * Checks the contact store through AppDatabase. One test stores rows, closes the database and
 * reopens it from the file, then searches by name, pinyin, user code and user name and expects
 * results ordered by weight. The other writes a contact table of a different shape into the
 * database file first and expects the app to refuse it with an IllegalStateException.
 */
package com.dorlarix.starlink.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.model.Contact;
import com.dorlarix.starlink.ui.ContactsTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.ContactDao;

public class AppDatabaseTest extends AppTest {
    /**
     * Reduces contacts to their uids in order, so whole result lists compare with one
     * assertEquals.
     */
    private static List<String> uids(List<Contact> contacts) {
        List<String> uids = new ArrayList<>();
        for (Contact contact : contacts) {
            uids.add(contact.getUid());
        }
        return uids;
    }

    @Test
    public void reopensValidAndFindsByEveryFieldInWeightOrder() {
        AppDatabase.getInstance(app()).contactDao().insertAll(Arrays.asList(
                ContactsTest.contact("u3", "王五", "WANGWU", 87), ContactsTest.contact("u2", "李四", "LISI", 76),
                ContactsTest.contact("u4", "1号", "#1HAO", 149)));
        // Closing and clearing the singleton makes the next getInstance open the file again, so
        // the searches below check both the persisted rows and that the stored schema is accepted
        // on reopen.
        AppDatabase.getInstance(app()).close();
        AppDatabase.instance = null;

        ContactDao dao = AppDatabase.getInstance(app()).contactDao();
        // An empty query returns every row by ascending weight: 76, 87, 149 gives u2, u3, u4.
        assertEquals(Arrays.asList("u2", "u3", "u4"), uids(dao.search("")));
        assertEquals(Arrays.asList("u2"), uids(dao.search("李")));
        // The lowercase "wang" matches the stored "WANGWU", so pinyin matching ignores case.
        assertEquals(Arrays.asList("u3"), uids(dao.search("wang")));
        // ContactsTest.contact sets usercode to "code-" + uid and username to "user-" + uid, so
        // these queries reach those two fields.
        assertEquals(Arrays.asList("u4"), uids(dao.search("code-u4")));
        assertEquals(Arrays.asList("u3"), uids(dao.search("user-u3")));
        assertEquals(0, dao.search("nobody").size());
        assertEquals(76, (int) dao.search("李").get(0).getWeight());
        dao.deleteAll();
        assertEquals(0, dao.search("").size());
    }

    @Test
    public void tableOfAnotherShapeIsRefused() {
        // The file name must be the one AppDatabase opens. The table has only two columns, so it
        // does not match the Contact entity.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("starlink.db"), null);
        db.execSQL("CREATE TABLE contact (uid TEXT NOT NULL PRIMARY KEY, name TEXT)");
        db.close();
        try {
            AppDatabase.getInstance(app()).contactDao().search("");
            // fail is reached only if the search went through without the expected exception.
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("contact(com.dorlarix.starlink.model.Contact)"));
        }
    }
}

/*
 * Data-access interface for the contact table, implemented by ContactDao_Impl. deleteAll and
 * insertAll together let a caller replace the stored list.
 */
package unnamed;

import com.dorlarix.starlink.model.Contact;

import java.util.List;

public interface ContactDao {
    /**
     * Contacts whose name, pinyin, user code or user name contain key, all of them for an empty
     * key, ordered by weight.
     */
    List<Contact> search(String key);

    void deleteAll();

    void insertAll(List<Contact> contacts);
}

/*
 * Keeps the last search key and pushes the matching contacts from the Room database into LiveData.
 * search runs the query on the calling thread before posting the result. refresh re-runs the query
 * with the stored key, for example after the contacts have been replaced.
 */
package unnamed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorlarix.starlink.database.AppDatabase;
import com.dorlarix.starlink.model.Contact;

import java.util.List;

/**
 * The stored contacts that match the current search key. search and refresh may run on any
 * thread; the list reaches observers on the main thread.
 */
public class ContactsViewModel extends AndroidViewModel {
    private final MutableLiveData<List<Contact>> contacts = new MutableLiveData<>();
    private String searchKey = "";

    public ContactsViewModel(Application application) {
        super(application);
    }

    public LiveData<List<Contact>> getContacts() {
        return contacts;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void search(String key) {
        searchKey = key;
        // If several posts arrive before the main thread runs, postValue keeps only the latest
        // one.
        contacts.postValue(AppDatabase.getInstance(getApplication()).contactDao().search(key));
    }

    public void refresh() {
        search(searchKey);
    }
}

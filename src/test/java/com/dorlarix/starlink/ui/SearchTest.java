/*
 * Checks that a search query filters the locally stored contacts and that tapping a match sends a
 * call over the signalling socket to that contact and opens WebActivity. It also checks that a
 * query with no match empties the list.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.database.AppDatabase;
import com.dorlarix.starlink.ui.search.SearchActivity;
import com.dorlarix.starlink.ui.web.WebActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {
    @Test
    public void queryListsMatchesAndTapCalls() throws Exception {
        signIn("zhangsan", "123456");
        // Rows go straight into the database, so the search reads local contacts. The query "wang"
        // matches only the WANGWU entry, which shows that matching ignores case.
        AppDatabase.getInstance(app()).contactDao().insertAll(Arrays.asList(
                ContactsTest.contact("u2", "李四", "LISI", 76), ContactsTest.contact("u3", "王五", "WANGWU", 87)));
        // The tap sends through the static MainActivity.webSocketClient, so a connected client
        // must be in place before the screen is used.
        MainActivity.webSocketClient = new com.dorlarix.starlink.WebSocketClient(app());
        MainActivity.webSocketClient.connect();
        Peer wangwu = new Peer("wangwu", "654321");

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView searchView = activity.findViewById(R.id.searchView);
        RecyclerView list = activity.findViewById(R.id.contactList);
        searchView.setQuery("wang", true);
        // Filtering finishes asynchronously, so the test idles until the list settles instead of
        // checking right after setQuery.
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(1, list.getChildCount());
        assertEquals("wang", activity.viewModel.getSearchKey());

        list.getChildAt(0).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The stub server forwards direction commands to the socket of payload.userId. wangwu's
        // peer therefore receives the call only if the tap addressed u3.
        assertEquals("u3", wangwu.next().getJSONObject("payload").getString("userId"));
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        searchView.setQuery("nobody", true);
        idleUntil(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
    }
}

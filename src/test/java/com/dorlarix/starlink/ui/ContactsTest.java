/*
 * Drives the contact list on MainActivity with a signed-in app and a connected socket. Contacts
 * are stored through AppDatabase before the screen opens, then the tests check the list's order by
 * weight, tapping a row to send an invite, long-pressing for a dialog, and pull-to-refresh
 * replacing the stored rows with the server's list. Weights follow the first letter's character
 * code, as in 'L' = 76 and 'W' = 87. The last test posts NetworkEvent and JoinEvent by hand and
 * reads the overlay that reports connection and join state.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.WebSocketClient;
import com.dorlarix.starlink.database.AppDatabase;
import com.dorlarix.starlink.model.Contact;
import com.dorlarix.starlink.ui.contacts.ContactsFragment;
import com.dorlarix.starlink.ui.web.WebActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.JoinEvent;
import unnamed.NetworkEvent;

public class ContactsTest extends AppTest {
    /**
     * Shared with AppDatabaseTest. User code and user name are derived from uid so searches can
     * target them, and colour is left unset.
     */
    public static Contact contact(String uid, String name, String pinyin, int weight) {
        Contact contact = new Contact();
        contact.setUid(uid);
        contact.setName(name);
        contact.setPinyin(pinyin);
        contact.setWeight(weight);
        contact.setUsercode("code-" + uid);
        contact.setUsername("user-" + uid);
        return contact;
    }

    /**
     * The collector is registered before MainActivity is built, because creating the screen
     * connects the socket and joins the home room. The final idle lets the list show the stored
     * contacts.
     */
    private MainActivity open() throws Exception {
        signIn("zhangsan", "123456");
        Events events = new Events();
        EventBus.getDefault().register(events);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen connects and joins the home room
        assertTrue(events.next(NetworkEvent.class).connected);
        assertEquals(JoinEvent.State.JOINING, events.next(JoinEvent.class).state);
        assertEquals(JoinEvent.State.SUCCESS, events.next(JoinEvent.class).state);
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.rv_contacts);
    }

    /**
     * getChildAt counts laid-out rows, so row numbers match positions only while every row fits on
     * screen, as with these short lists.
     */
    private static String name(MainActivity main, int row) {
        return ((TextView) list(main).getChildAt(row).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void storedContactsAreListedByWeightAndTapCallsAndLongPressAsks() throws Exception {
        AppDatabase.getInstance(app()).contactDao().insertAll(Arrays.asList(
                contact("u2", "李四", "LISI", 76), contact("u4", "1号会议室", "#1HAOHUIYISHI", 149)));
        MainActivity main = open();
        assertEquals(2, list(main).getChildCount());
        // Weights 76 and 149 put this contact first.
        assertEquals("李四", name(main, 0));
        // The avatar is a TextView holding the first letter of the pinyin.
        assertEquals("L", ((TextView) list(main).getChildAt(0).findViewById(R.id.iv_avatar)).getText().toString());
        // Drawing into an offscreen 480×800 bitmap runs the list's drawing code; the pixels are
        // not checked.
        list(main).draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));

        // A long press must open a dialog; its buttons are not pressed here.
        list(main).getChildAt(0).performLongClick();
        shadowOf(main.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The callee's socket is opened before the tap, so the server has somewhere to relay the
        // invite.
        Peer lisi = new Peer("lisi", "123456");
        list(main).getChildAt(0).performClick();
        shadowOf(main.getMainLooper()).idle();
        JSONObject invite = lisi.next();
        assertEquals("invite", invite.getJSONObject("payload").getString("type"));
        // from carries the signed-in user's uid, u1.
        assertEquals("u1", invite.getJSONObject("payload").getJSONObject("from").getString("uid"));
        assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullToRefreshReplacesContactsFromServer() throws Exception {
        AppDatabase.getInstance(app()).contactDao().insertAll(Arrays.asList(contact("old", "旧", "JIU", 74)));
        MainActivity main = open();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read and onRefresh is called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Three rows from the server replace the one stored row, so a count of 3 means the old
        // contact is gone.
        idleUntil(() -> list(main).getChildCount() == 3);
        // The indicator stays for 2 s without holding up the main thread
        assertTrue(refresh.isRefreshing());
        // idleFor moves the looper clock forward 2 s, which runs the delayed post that clears the
        // indicator.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(refresh.isRefreshing());

        List<Contact> stored = AppDatabase.getInstance(app()).contactDao().search("");
        assertEquals(3, stored.size());
        assertEquals("LISI", stored.get(0).getPinyin());
        assertEquals(76, (int) stored.get(0).getWeight());
        assertEquals("WANGWU", stored.get(1).getPinyin());
        // A name that starts with no letter gets '#' and weight + 100, after every letter
        assertEquals("#1HAOHUIYISHI", stored.get(2).getPinyin());
        // '1' is 49, so a name starting with a digit gets 149, above every capital letter's code
        // (65 to 90), and sorts after them all.
        assertEquals('1' + 100, (int) stored.get(2).getWeight());
        assertNotNull(stored.get(2).getColor());
        assertEquals("李四", name(main, 0));
    }

    @Test
    public void overlayShowsConnectionAndJoinState() throws Exception {
        MainActivity main = open();
        View overlay = main.findViewById(R.id.empty_view);
        TextView text = main.findViewById(R.id.empty_text);
        // Joining over the socket: JOINING shows the overlay, the server's SUCCESS hides it again
        MainActivity.webSocketClient.join(WebSocketClient.HOME_ROOM);
        idleUntil(() -> overlay.getVisibility() == View.GONE && text.getText().toString().equals(main.getString(R.string.joining_room)));
        assertEquals(main.getString(R.string.joining_room), text.getText().toString());

        // A disconnect wins over a later SUCCESS: the overlay stays and shows the socket state.
        EventBus.getDefault().post(new NetworkEvent(false));
        EventBus.getDefault().post(new JoinEvent(JoinEvent.State.SUCCESS));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(main.getString(R.string.refreshing_ws_state), text.getText().toString());

        EventBus.getDefault().post(new NetworkEvent(true));
        // Once connected again, a failed join shows its own message.
        EventBus.getDefault().post(new JoinEvent(JoinEvent.State.FAIL));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(main.getString(R.string.joining_room_fail), text.getText().toString());

        // SUCCESS while connected is the only case shown here that hides the overlay.
        EventBus.getDefault().post(new JoinEvent(JoinEvent.State.SUCCESS));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}

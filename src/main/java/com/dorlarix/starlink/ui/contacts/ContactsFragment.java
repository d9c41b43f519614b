/*
 * Contact list screen. Contacts come from an activity-scoped ContactsViewModel as LiveData and go
 * into ContactsAdapter together with the current search key. A pull-to-refresh runs
 * ContactsRefreshTask, which fetches group users from the server, gives each one a pinyin sort
 * key, a weight and a random colour, and replaces the local table through ContactDao. It then
 * re-subscribes to the LiveData and repeats the empty search. EventBus events drive the rest:
 * MessageEvents reload the list, while NetworkEvent and JoinEvent show or hide an overlay view.
 * Row taps from the adapter arrive as Handler messages that either place a call or show a
 * confirmation dialog.
 */
package com.dorlarix.starlink.ui.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.database.AppDatabase;
import com.dorlarix.starlink.model.Contact;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.AppConfig;
import unnamed.ContactDao;
import unnamed.ContactsAdapter;
import unnamed.ContactsViewModel;
import unnamed.JoinEvent;
import unnamed.MessageEvent;
import unnamed.NetworkEvent;
import unnamed.PinyinUtils;
import unnamed.StringUtils;

public class ContactsFragment extends Fragment {

    public ContactsAdapter contactsAdapter;
    public ContactDao contactDao;
    public ContactsViewModel viewModel;
    public AppConfig sessionManager;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Keeps a second refresh task from starting while one runs; onRefresh sets it and
     * onPostExecute clears it.
     */
    public boolean refreshing = false;

    public ConstraintLayout emptyView;

    public TextView emptyText;

    /**
     * Holds the last connection state from a NetworkEvent. While it is false, join events are
     * dropped, so the network overlay is not overwritten.
     */
    public boolean networkOnline = true;

    private void updateContacts(List<Contact> contacts) {

        // The active search key is passed along so the adapter filters the new list the same way
        // as the last search.
        contactsAdapter.update(contacts, viewModel.getSearchKey());
    }

    /**
     * The overlay shows only when disconnected, but its text is set on every event, so a later
     * show already has the network message.
     */
    private void updateNetworkState(NetworkEvent networkEvent) {
        if (!networkEvent.connected) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }
        emptyText.setText(R.string.refreshing_ws_state);
    }

    /**
     * FAIL and JOINING both show the overlay, each with its own text; any other state hides it.
     */
    private void updateJoinState(JoinEvent joinEvent) {
        if (joinEvent.state == JoinEvent.State.FAIL) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.joining_room_fail);
        } else if (joinEvent.state == JoinEvent.State.JOINING) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.joining_room);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the divider drawable in the 10px gap under each row, from the avatar's left edge to
     * 10px short of the row's right edge.
     */
    public static class DividerDecoration extends RecyclerView.ItemDecoration {

        public int dividerPadding = StringUtils.dpToPx(15.0F);
        public int dividerInset = StringUtils.spToPx(70);
        public Drawable divider;
        public Context context;
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


        public DividerDecoration(Context context) {
            this.context = context;
            divider = context.getDrawable(R.drawable.divider);
        }

        /**
         * 设置recyclerView子控件周围偏移区域（补充）
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves a 10px gap under each row for the divider drawn in onDraw. Keep this equal to
            // the divider height there.
            outRect.bottom = 10;
        }

        /**
         * 在每个子控件下方绘制分隔线
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int childCount = parent.getChildCount();
            final int parentLeftPadding = parent.getPaddingLeft();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                View avatarView = child.findViewById(R.id.iv_avatar);

                int top = child.getTop();
                int bottom = child.getBottom();
                int left = avatarView.getLeft();
                int right = child.getRight();

                // Example: a row whose bottom is at 200 and right edge at 1080, with avatar left
                // 40, gets the bounds (40, 200, 1070, 210).
                divider.setBounds(left, bottom, right - 10, bottom + 10);

                divider.draw(c);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_contacts, container, false);

        sessionManager = AppConfig.getInstance(getContext());

        refreshLayout = root.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.gray_dark);
        refreshLayout.setProgressBackgroundColorSchemeColor(getContext().getResources().getColor(R.color.gray5));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls that arrive while a task is running are ignored, so only one request and
                // table rewrite runs at a time.
                if (!refreshing) {
                    refreshing = true;
                    refreshLayout.setRefreshing(true);
                    new ContactsRefreshTask().execute();
                }
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.rv_contacts);

        contactDao = AppDatabase.getInstance(getContext()).contactDao();
        // Created in onCreateView, so it handles messages on the main thread. Each message carries
        // a Bundle with type, uid, userCode, name and username. Type 0 calls the user through
        // MainActivity, type 1 opens a confirmation dialog, and other types do nothing.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int type = msg.getData().getInt("type");
                String uid = msg.getData().getString("uid");
                String userCode = msg.getData().getString("userCode");
                String name = msg.getData().getString("name");
                String username = msg.getData().getString("username");

                if (type == 0) {
                    ((MainActivity) requireActivity()).callUser(uid, userCode, username, name);
                } else if (type == 1) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setTitle("联系人");
                    dialogBuilder.setMessage("确定删除联系人？");
                    dialogBuilder.setIcon(R.mipmap.ic_launcher);
                    dialogBuilder.setNegativeButton("取消", (dialog, which) -> {

                    });

                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                }
            }
        };

        // The adapter starts empty; rows arrive through the LiveData observer registered below.
        contactsAdapter = new ContactsAdapter(new ArrayList<>(), 0, handler, requireActivity());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(contactsAdapter);

        // Scoped to the activity, so every caller that asks for ContactsViewModel from the same
        // activity gets this instance.
        viewModel = new ViewModelProvider(requireActivity()).get(ContactsViewModel.class);

        // The observer's lifecycle owner is the activity, not this fragment's view, so it stays
        // active as long as the activity does.
        viewModel.getContacts().observe(requireActivity(), contacts -> {
            updateContacts(contacts);
        });

        // Runs the first search with an empty key; onPostExecute runs it again after each refresh.
        viewModel.search("");

        recyclerView.addItemDecoration(new DividerDecoration(requireActivity()));

        emptyView = root.findViewById(R.id.empty_view);

        emptyText = root.findViewById(R.id.empty_text);

        // The overlay stays hidden until a network or join event says otherwise.
        emptyView.setVisibility(View.GONE);

        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 消息事件回调
    @Subscribe
    public void handleMessageEvent(MessageEvent messageEvent) {

        // DEFAULT messages are ignored; every other type makes the view model reload contacts.
        if (messageEvent.type == MessageEvent.Type.DEFAULT) return;
        viewModel.refresh();
    }

    @Subscribe
    public void handleJoinEvent(JoinEvent event) {
        if (!networkOnline) return;
        requireActivity().runOnUiThread(() -> {
            updateJoinState(event);
            });
    }

    @Subscribe
    public void handleNetworkEvent(NetworkEvent networkEvent) {
        // The flag is written on the posting thread before the UI update is queued, so a JoinEvent
        // posted after this already sees the new state.
        this.networkOnline = networkEvent.connected;
        requireActivity().runOnUiThread(() -> {
            updateNetworkState(networkEvent);
        });

    }



    /**
     * Network and database work happen in doInBackground; the result string is always null and
     * only signals completion.
     */
    public class ContactsRefreshTask extends AsyncTask<Void, Integer, String> {
        @Override
        public void onPreExecute() {
            Toast.makeText(getContext(), "联系人刷新中", Toast.LENGTH_SHORT).show();
        }

        @Override
        public String doInBackground(Void... voids) {

            try {
                Gson gson = new Gson();
                // The response is nested: an outer "code" of 200, then a "data" string that holds
                // JSON with its own "code" and a "data" string holding the contact array. Both
                // codes must be 200.
                JSONObject response = sessionManager.request(sessionManager.getServerConfig().getString("authURL"), "/api/v1/user/groupUsers");
                if (response != null) {
                    int status = response.getInt("code");
                    if (status == 200) {
                        JSONObject readResult = new JSONObject(response.getString("data"));
                        status = readResult.getInt("code");

                        if (status == 200) {
                            JSONArray data = new JSONArray(readResult.getString("data"));
                            List<Contact> contacts = new ArrayList<Contact>(Arrays.asList(gson.fromJson(data.toString(), Contact[].class)));
                            // An empty server list leaves the table as it was, because the delete
                            // and insert run only when at least one contact came back.
                            if (contacts.size() > 0) {
                                for (int i = 0; i < contacts.size(); i++) {
                                    Contact contact = contacts.get(i);
                                    if (!StringUtils.isEmpty(contact.getName())) {
                                        // The weight is the first pinyin character's code: "ZHANG"
                                        // gives 'Z' = 90. A character that is not uppercase, such
                                        // as '1' (49), gets a "#" prefix and weight 149, which
                                        // puts it above all of A–Z (65–90). Contacts with an empty
                                        // name keep their pinyin and weight unset.
                                        contact.setPinyin(PinyinUtils.toPinyin(contact.getName(), "").toUpperCase());
                                        char c = contact.getPinyin().toCharArray()[0];
                                        int weight = c;
                                        contact.setWeight(weight);
                                        if (!Character.isUpperCase(c)){
                                            contact.setPinyin("#" + contact.getPinyin());
                                            weight = weight + 100;
                                            contact.setWeight(weight);
                                        }
                                    }
                                    // A new random colour is picked for every contact on each
                                    // refresh, whatever its name is.
                                    final int color = StringUtils.randomColor(200);
                                    contact.setColor(color);
                                }
                                // Deleting and then inserting replaces the whole table with the
                                // server list.
                                contactDao.deleteAll();
                                contactDao.insertAll(contacts);
                            }

                        }
                    }
                }
            } catch (JSONException e) {
                // Failures are only logged; null is still returned, so onPostExecute always runs
                // and clears the refreshing flag.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            return null;
        }

        private void submitContacts(List<Contact> contacts) {
            contactsAdapter.update(contacts, viewModel.getSearchKey());
        }

        @Override
        public void onPostExecute(String s) {
            Toast.makeText(getContext(), "联系人刷新完成", Toast.LENGTH_SHORT).show();
            refreshing = false;
            // The spinner stays for 2 seconds after completion, but refreshing is already false,
            // so a new pull can start in that window. Errors here, such as requireActivity
            // throwing once the fragment is detached, are swallowed.
            try {
                refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), 2000);
                // All observers on the activity owner are removed first, including the one from
                // onCreateView, so each refresh leaves exactly one observer and updates are not
                // delivered twice.
                viewModel.getContacts().removeObservers(requireActivity());
                viewModel.getContacts().observe(requireActivity(), contacts -> {
                    ContactsRefreshTask.this.submitContacts(contacts);
                });
                viewModel.search("");

            } catch (Exception e) {
            }

        }
    }
}

/*
 * Searches contacts. The query submitted in the SearchView goes to ContactsViewModel.search, the
 * view model's contacts are observed and pushed into ContactsAdapter together with the current
 * search key, and a tap in the list reaches this activity as a Handler message that calls
 * callUser. Closing the search or pressing back finishes the screen.
 */
package com.dorlarix.starlink.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactsAdapter;
import unnamed.ContactsViewModel;

public class SearchActivity extends MyBaseActivity {

    public ContactsAdapter adapter;
    public ContactsViewModel viewModel;

    /**
     * Static accessor used by the anonymous query listener to reach the view model.
     */
    public static ContactsViewModel getViewModel(SearchActivity activity) {
        return activity.viewModel;
    }

    private void onNavigateBack(View view) {
        finish();
    }

    private void updateResults(List results) {
        adapter.update(results, viewModel.getSearchKey());
    }

    /**
     * Returning true tells SearchView the close was handled, so the activity just finishes.
     */
    private boolean onCloseSearch() {
        finish();
        return true;
    }

    public final void initViews() {
        ((MaterialToolbar) findViewById(R.id.searchToolbar)).setNavigationOnClickListener(
                view -> onNavigateBack(view));

        initSearchView();

        RecyclerView recyclerView = findViewById(R.id.contactList);
        // Created on the main thread, so messages posted by the adapter are handled there; each
        // carries uid, userCode, name and username in its data bundle.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String uid = msg.getData().getString("uid");
                String userCode = msg.getData().getString("userCode");
                String name = msg.getData().getString("name");
                String username = msg.getData().getString("username");

                callUser(uid, userCode, username, name);
            }
        };
        adapter = new ContactsAdapter(new ArrayList<>(), 2, handler, this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Set up after the adapter exists, because every observed update goes into it.
        viewModel = new ViewModelProvider(this).get(ContactsViewModel.class);
        viewModel.getContacts().observe(this, results -> updateResults(results));
    }

    public final void initSearchView() {
        SearchView searchView = findViewById(R.id.searchView);

        // Opens the field at once instead of showing only the search icon.
        searchView.onActionViewExpanded();

        // search_src_text is the inner text field of the AppCompat SearchView; it is recoloured
        // white.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setHintTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getViewModel(SearchActivity.this).search(query);
                // False lets SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search; only submit does.
                return false;
            }
        });

        searchView.setOnCloseListener(
                () -> onCloseSearch());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initViews();
    }
}

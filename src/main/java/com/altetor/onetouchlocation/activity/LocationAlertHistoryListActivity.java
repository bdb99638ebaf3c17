/*
 * Lists saved places read through PlaceDao and lets the user open one on the map screen or hide it
 * with a long press. onCreate opens the database, binds the adapter, loads the list and registers
 * a receiver for the UI-update broadcast; onDestroy closes the database and unregisters that
 * receiver, so the two must stay paired. Every reload goes through refreshAlerts, which runs on
 * creation, when the map screen returns result 5, after a hide is confirmed and on each broadcast.
 * Hiding a place clears its shown flag through updateShown.
 */
package com.altetor.onetouchlocation.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.adapter.HistoryListAdapter;
import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/*
     This activity is used to work with previously saved locations (a.k.a places)
 */
public class LocationAlertHistoryListActivity extends ListActivity {

    private static final String TAG = LocationAlertHistoryListActivity.class.getSimpleName();

    /**
     * Opened in onCreate and closed in onDestroy; refreshAlerts needs it open every time it runs.
     */
    private PlaceDao database;
    private HistoryListAdapter adapter;//this is the custom adapter

    /**
     * Starts empty so the adapter can be built before the first query, then is replaced by a fresh
     * list on each refresh.
     */
    private List<Venue> alerts = new ArrayList<Venue>(0);


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a return from the map screen started with request code 1 and finishing with result
        // 5 reloads the list; any other result leaves it as it is.
        if (requestCode == 1 && resultCode == 5) {
            //reload the places
            refreshAlerts();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_alert_historylist);

        //database provider
        database = new PlaceDao(this);
        // Must be open before refreshAlerts queries it a few steps below.
        database.open();

        adapter = new HistoryListAdapter(this, alerts);
        getListView().setAdapter(adapter);
        refreshAlerts();

        //handle click on list item
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                LogUtils.logDebug(TAG, "User clicked position " + position);

                // Locate the Alert of selected item
                final Venue alert = (Venue) getListView().getItemAtPosition(position);
                // The flag is cleared on the list's own object, so the delayed
                // notifyDataSetChanged below redraws this row with the change.
                alert.setNew(false);

                // Open the map for the selected place
                Intent intent = new Intent(LocationAlertHistoryListActivity.this, LocationAlertMapActivity.class);
                // The place's fields travel as intent extras, and from_history marks that the map
                // was opened from this list.
                Venue.putExtras(intent, alert);
                intent.putExtra("from_history", true);
                startActivityForResult(intent, 1);

                // Refresh the list shortly afterwards
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The 500 ms wait runs off the main thread so the click handler
                            // returns at once; an interrupt only ends the wait early.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //UI access from non-UI thread
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                });
                thread.start();

            }

        };
        getListView().setOnItemClickListener(listener);


        //handle long-click to delete item
        AdapterView.OnItemLongClickListener longlistener = new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                LogUtils.logDebug(TAG, "User long-clicked position " + position);

                // Held as final so the OK listener, which runs later, still refers to the item
                // that was pressed.
                final Venue venue = (Venue) getListView().getItemAtPosition(position);
                final AlertDialog.Builder builder = new AlertDialog.Builder(LocationAlertHistoryListActivity.this);
                builder.setTitle(R.string.delete_place);
                builder.setMessage(R.string.delete_place_question);
                builder.setNegativeButton(R.string.cancel, null); //null listener closes dialog
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A separate PlaceDao is opened and closed just for this update, apart
                            // from the activity's long-lived connection.
                            PlaceDao db = new PlaceDao(LocationAlertHistoryListActivity.this);
                            db.open();
                            db.updateShown(venue.getId(), false);
                            db.close();

                            // Keeping the object in step with the stored flag covers the moment
                            // before refreshAlerts replaces the list with a new query.
                            venue.setShown(false);
                            refreshAlerts();
                        } catch (Exception e) {
                            // A failure is only printed; the dialog still closes and the list is
                            // not reloaded.
                            e.printStackTrace();
                        }
                    }
                });
                Dialog dialog = builder.create();
                // A tap outside the dialog dismisses it the same way as Cancel.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Returning true stops the long press from also firing the ordinary item click.
                return true;//return true if consumed event
            }
        };
        getListView().setOnItemLongClickListener(longlistener);

        // refresh when an update UI broadcast is received
        IntentFilter filter = new IntentFilter("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        // This registration is undone in onDestroy; registering again without that would leak the
        // receiver.
        this.registerReceiver(this.updateReceiver, filter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();

        this.unregisterReceiver(this.updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logDebug(TAG, "onResume");
    }


    // update received
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The source extra is read only for the log line and does not change what gets
            // refreshed.
            String source = intent.getStringExtra("source");
            LogUtils.logDebug(TAG, "received update UI broadcast: " + intent + ", source: " + source);
            refreshAlerts();
        }
    };

    /**
     * Reloads places with listPlaces(false, true, false), then refills the adapter item by item
     * instead of handing it the list, because alerts now points to a new list the adapter was not
     * built with.
     */
    private void refreshAlerts() {
        alerts = database.listPlaces(false, true, false);
        adapter.clear();
        for (Venue a : alerts) {
            adapter.add(a);
        }
        adapter.notifyDataSetChanged();

        // With zero places the empty label takes the list's place; otherwise the list shows and
        // the label is hidden.
        if (alerts.isEmpty()) {
            findViewById(R.id.label_empty).setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        } else {
            findViewById(R.id.label_empty).setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }
}

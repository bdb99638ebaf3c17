/*
 * Lists stored met cases. Tapping a case opens CaseMetMapActivity for it, and long-pressing offers
 * to hide it. A CaseDao opened in onCreate and closed in onDestroy supplies the rows. refreshList
 * reloads them into the adapter and shows either the list or an empty label. The list reloads
 * after an UPDATE_UI_EXPLORE broadcast, after a confirmed long-press dismissal, and when the map
 * activity returns result 5 for request 1.
 */
package com.altetor.onetouchlocation.activity;

import android.app.AlertDialog;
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
import com.altetor.onetouchlocation.adapter.CoronaCaseAdapter;
import com.altetor.onetouchlocation.model.Case;
import com.altetor.onetouchlocation.database.CaseDao;
import com.altetor.onetouchlocation.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CaseMetHistoryListActivity extends ListActivity {
	
    private static final String TAG = CaseMetHistoryListActivity.class.getSimpleName();
	/**
	 * Starts empty for the adapter, and each refreshList call replaces it with the rows read from
	 * the database.
	 */
	private List<Case> cases = new ArrayList<Case>(0);
	private CoronaCaseAdapter adapter;
	private CaseDao caseStore;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_met_historylist);

		caseStore = new CaseDao(this);
		// Must be opened before refreshList, which reads through this DAO, and stays open until
		// onDestroy.
		caseStore.open();

		adapter = new CoronaCaseAdapter(this, cases);
		getListView().setAdapter(adapter);
		refreshList();
		
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            LogUtils.logDebug(TAG, "User clicked position "+position);
				final Case caseSelected = (Case)getListView().getItemAtPosition(position);
				// Only the in-memory object is changed here. CaseMetMapActivity writes the cleared
				// new flag to the database after it shows the case.
				caseSelected.setNew(false);
			
				// Open Detail Activity to display the historic case
				Intent i = new Intent(CaseMetHistoryListActivity.this, CaseMetMapActivity.class);
				// Request code 1 is what onActivityResult checks to catch a dismissal made in the
				// map screen.
				Case.toIntent(i, caseSelected);
				i.putExtra("from_history", true);
				startActivityForResult(i, 1);

				// refresh the list shortly after the detail activity has been started
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						
						try {
							// The 500 ms wait runs off the main thread. notifyDataSetChanged is
							// then posted to the main looper because adapter changes must happen
							// on the UI thread.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
				//start the thread
				thread.start();

			}
	    	
	    });

		// Long-Press as possibility to dismiss
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.logDebug(TAG, "User long-clicked position " + position);
                final Case selected = (Case) getListView().getItemAtPosition(position);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(CaseMetHistoryListActivity.this);
        		builder.setTitle(R.string.delete_case);
        		builder.setMessage(R.string.delete_case_question);
        		builder.setNegativeButton(R.string.cancel, null);
        		
        		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
        			public void onClick(DialogInterface dialog, int id) {
                    	try {
        					// Update DB value
        					CaseDao caseStore = new CaseDao(CaseMetHistoryListActivity.this);
        					caseStore.open();
                            caseStore.updateShown(selected.getId(), false);
        					caseStore.close();
        					// Update case
        					selected.setShown(false);
        					// Refresh list
        					refreshList();
        					
        				} catch (Exception ex) {
        					ex.printStackTrace();
        				}
                    	
                   }
        		});
        		
        		AlertDialog dialog = builder.create();
        		dialog.setCanceledOnTouchOutside(true);
        		dialog.show();

                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
	    
		// register broadcast receiver for background updates
		IntentFilter filter = new IntentFilter("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
		// Registered for the activity's whole life and unregistered in onDestroy; the two calls
		// must stay paired.
		registerReceiver(updateReceiver, filter );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		caseStore.close();
		unregisterReceiver(updateReceiver);
	}

	/**
	 * Refresh list of cases when the case activity reports a dismissed case.
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// 5 is the result CaseMetMapActivity sets after the user confirms a dismissal there.
			if (resultCode == 5) {
		        // Case dismissed - refresh the list in onActivityResult
				// back in calling (list) activity
				refreshList();

			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.logDebug(TAG, "onResume");
	}

	/**
	 * Private help method to trigger the refresh of the list.
	 */
	private void refreshList() {
		cases = caseStore.listCases(false, true, false);
	    // Refresh the adapter
        adapter.clear();
        for(Case caseToAdd : cases)
            adapter.add(caseToAdd);
        adapter.notifyDataSetChanged();
        
		// An empty result hides the list and shows the label instead; any rows bring the list
		// back.
		if (cases.isEmpty()) {
			// show or hide label instead of list
			findViewById(R.id.label_empty).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		} else {
			findViewById(R.id.label_empty).setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}

    // broadcast receiver for background updates
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The source extra is only logged; every broadcast triggers the same reload.
            String source = intent.getStringExtra("source");
            LogUtils.logDebug(TAG, "received update UI broadcast: " + intent + ", source: " + source);
            refreshList();
        }
    };
}

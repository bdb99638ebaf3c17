package com.altetor.onetouchlocation.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.activity.BaseActivity;

import java.util.List;

/**
 * Base for the app's screens. It claims OTLManager's current-fragment slot and routes explore and
 * tracking update-UI local broadcasts to updateUI.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Overridable method, called when an update-UI broadcast is received.
     */
    public void updateUI() {
        //override when needed.
    }

    private void unregisterFromManager() {
        // Clears the manager's reference only if it still points at this fragment, so a fragment
        // that claimed the slot later keeps it.
        if(this.equals(OTLManager.getInstance().getCurrentFragment())) {
            OTLManager.getInstance().setCurrentFragment((Fragment) null);

        }
    }


    public void onLocationPermissionsResult(int requestCode, List<String> gotPermissions) {
        // Override when needed.
    }

    public void onAccessLocationPermissionGranted(String methodAction, List<Object> methodParams){
        // Here: Just log everything.
        Log.i(TAG, "afterPermissionGrantedAccessLocationContinueUserFlow"
                + " methodAction=" + methodAction
                + " methodParams=" + (methodParams !=null?methodParams.size() :"null") +")");
    }

    public void onLocationRequestResult(int requestCode) {
        // Override when needed.
    }




    public void onTrackingPermissionsResult(int requestCode, List<String> gotPermissions) {
        // Override when needed.
    }

    public void onTrackingPermissionGranted(String methodAction, List<Object> methodParams){
        // Here: Just log everything.
        Log.i(TAG, "afterPermissionGrantedLocationTrackingContinueUserFlow"
                + " methodAction=" + methodAction
                + " methodParams=" + (methodParams !=null?methodParams.size() :"null") +")");
    }

    public void onTrackingRequestResult(int requestCode) {
        // Override when needed.
    }


    /**
     * These helpers require the host to be a BaseActivity and the fragment to be attached.
     * getActivity() returns null once detached.
     */
    public boolean checkAndRequestLocationPermissions(String methodAction, List<Object> methodParams){
        return ((BaseActivity) getActivity()).checkAndRequestLocationPermissions(methodAction, methodParams);
    }

    public boolean checkAndRequestTrackingPermissions(String methodAction, List<Object> methodParams){
        return ((BaseActivity) getActivity()).checkAndRequestLocationTrackingAllPermissions(methodAction, methodParams);
    }



    protected boolean isReadContactsPermissionGranted(){
        return ((BaseActivity) getActivity()).isReadContactsPermissionGranted();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * LocalBroadcastManager delivers on the main looper, so updateUI may touch views directly.
     */
    protected final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String source = intent.getStringExtra("source");
            android.util.Log.e(TAG, "BaseFragment UpdateUI-Broadcast: " + intent + ", source: " + source);
            updateUI();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses that override onCreateView without calling super skip this claim and the
        // receiver registration.
        OTLManager.getInstance().setCurrentFragment(this);

        // Register the receiver for update-UI broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        intentFilter.addAction("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, intentFilter);

        // Returns the layout given to the Fragment constructor, or null if none was given.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a view made again (back from the back
        // stack) holds a single registration and no update reaches a destroyed view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager ignores unregistering a receiver that was never registered or
        // was already unregistered in onDestroyView.
        unregisterFromManager();

        // Unregister the receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Reclaims the slot on every resume, so the most recently resumed fragment becomes
        // current.
        OTLManager.getInstance().setCurrentFragment(this);




        super.onResume();

    }



    protected void requestLocationPermission() {
        ((BaseActivity) getActivity()).requestLocationPermission();
    }
    protected void requestReadContactsPermission() {
        ((BaseActivity) getActivity()).requestReadContactsPermission();
    }
    protected boolean isLocationPermissionGranted(){
        return ((BaseActivity) getActivity()).isLocationPermissionGranted();
    }


}

/*
 * Holds the result of an update check: mandatory and optional flags, the new and current version
 * numbers, their validity dates and a store URL. fromJson builds it from a JSON object, using
 * defaults for missing keys. The class also implements Parcelable through CREATOR and the private
 * Parcel constructor.
 */
package com.altetor.onetouchlocation.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class UpdateCheck implements Parcelable {
    private static final String TAG = UpdateCheck.class.getSimpleName();
    private boolean mandatoryUpdateAvailable;

    private boolean optionalUpdateAvailable;

    private String versionNewNumber;
    private String versionYouNumber;

    private Date versionNewValidUntil;
    private Date versionYouValidUntil;

    private String storeUrl;

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getVersionNewNumber() {
        return this.versionNewNumber;
    }

    public String getVersionYouNumber() {
        return this.versionYouNumber;
    }

    public Date getVersionYouValidUntil() {
        return this.versionYouValidUntil;
    }

    public boolean isMandatoryUpdateAvailable() {
        return mandatoryUpdateAvailable;
    }

    public boolean isOptionalUpdateAvailable() {
        return optionalUpdateAvailable;
    }

    @Override
    public String toString() {
        return "UpdateCheck : MandatoryVersionAvailable" + this.mandatoryUpdateAvailable + " StoreURL: " + this.storeUrl;
    }

    public UpdateCheck() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // no fields are written to the parcel
    }

    // Parcelling part
    private UpdateCheck(Parcel in) {
        Log.d(TAG, "ParcelData (ParcelSource): " + in);
    }

    /**
     * CREATOR builds instances through the private Parcel constructor, which only logs the parcel.
     */
    public static final Creator<UpdateCheck> CREATOR = new Creator<UpdateCheck>() {
        @Override
        public UpdateCheck createFromParcel(Parcel in) {
            return new UpdateCheck(in);
        }

        @Override
        public UpdateCheck[] newArray(int size) {
            return new UpdateCheck[size];
        }
    };

    public static UpdateCheck fromJson(JSONObject json) {
        UpdateCheck updateCheck = new UpdateCheck();
        try {
            // Each missing flag reads as false.
            updateCheck.mandatoryUpdateAvailable = json.optBoolean("mandatory_update_available", false);
            updateCheck.optionalUpdateAvailable = json.optBoolean("optional_update_available", false);

            // optString gives an empty string for a missing version key.
            updateCheck.versionNewNumber = json.optString("version_new_number");
            updateCheck.versionYouNumber = json.optString("version_you_number");

            updateCheck.storeUrl = json.optString("store_url", "");
            try {
                // A date is set only when its key is present, and it is read as milliseconds since
                // the epoch. A value that is not a number falls back to 0, the epoch itself. Each
                // date has its own try, so a failure on one does not stop the other.
                if (json.has("version_new_valid_until")) {
                    updateCheck.versionNewValidUntil = new Date(json.optLong("version_new_valid_until", 0));
                    Log.d(TAG, "updateCheck.versionNewValidUntil " + updateCheck.versionNewValidUntil);
                }
            } catch (Exception e) {
                Log.e(TAG, "fromJSON versionNewValidUntil error " + e.getLocalizedMessage(), e);
            }
            try {
                if (json.has("version_you_valid_until")) {
                    updateCheck.versionYouValidUntil = new Date(json.optLong("version_you_valid_until", 0));
                    Log.d(TAG, "updateCheck.versionYouValidUntil " + updateCheck.versionYouValidUntil);
                }
            } catch (Exception e) {
                Log.e(TAG, "fromJSON versionYouValidUntil error " + e.getLocalizedMessage(), e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateCheck;
    }
}

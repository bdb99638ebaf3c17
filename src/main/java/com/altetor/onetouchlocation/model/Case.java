/*
 * Holds one case: severity, coordinates, distance, several timestamps and a JSON object of
 * key/values, plus new and shown flags used by the lists. toIntent and fromIntent copy a case to
 * and from Intent extras under matching keys, with dates as ISO 8601 strings through NetUtils, so
 * a field added to one must be added to the other. compareTo orders cases by distance only.
 * isSameCase and signatureHash compare cases by severity, start time and key/values, not by id.
 */
package com.altetor.onetouchlocation.model;

import android.content.Intent;

import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;

public class Case implements Comparable<Case> {
    private static final String TAG = Case.class.getSimpleName();
    int agid;
    private long id;
    private String extId;
    int page;
    int severity;
    private int distance;
    JSONObject kvMap;
    private Date foundDate;
    /**
     * Both flags start true, and fromIntent also reads a missing "new" or "shown" extra as true.
     */
    private boolean isNew = true;
    private boolean isShown = true;
    Date start;
    Date lastUpdate;
    Date locationUpdate;
    double lat;
    double lng;
    double myLat;
    double myLng;
    String message;

    public Case() {
    }

    public int getAgid() {
        return agid;
    }

    /**
     * The TreeSet returns the keys in sorted order. The result is null when getKvEntries gives
     * null.
     */
    public SortedSet<String> getKvKeys(boolean addBaseurn) {
        Map<String, Object> map = getKvEntries(addBaseurn);
        if (map != null)
            return new TreeSet<>(map.keySet());
        return null;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setStart(Date tspStart) {
        this.start = tspStart;
    }

    public long getId() {
        return id;
    }

    public JSONObject getKvMap() {
        return kvMap;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getMessage() {
        return message;
    }

    public double getMyLat() {
        return myLat;
    }

    public double getMyLng() {
        return myLng;
    }

    public int getPage() {
        return page;
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * Milliseconds from the location update to the found time. For example, a location update at
     * 1000 ms and a found time at 61000 ms give 60000. The result is negative when the found time
     * is earlier, and null when either date is missing.
     */
    public Long getFoundDelay() {
        if (locationUpdate != null) {
            if (foundDate != null) {
                return foundDate.getTime() - locationUpdate.getTime();
            }
        }
        return null;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getLocationUpdate() {
        return locationUpdate;
    }

    public Date getStart() {
        return start;
    }

    /**
     * With both a start and a kvMap, the hash is severity plus the string hashes of start and
     * kvMap. Otherwise it is severity plus the hash of foundDate's string, so foundDate must be
     * set in that case. The int sum wraps on overflow.
     */
    public int signatureHash() {
        if (getStart() != null && getKvMap() != null) {
            return (getSeverity() + getStart().toString().hashCode()) + getKvMap().toString().hashCode();
        } else {
            return getSeverity() + getFoundDate().toString().hashCode();
        }
    }

    public boolean isMaxSymptoms() {
        // Severity 10 and above counts as max symptoms.
        return severity >= 10;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public String toString() {
        // Page 1 prints as a case with agid and severity, and any other page prints as "Recovery".
        // For example, id 7, page 1, agid 0, severity 3 and distance 120 give "7 Case (agid=0,
        // severity=3) distance=120".
        return id + " " + (page == 1 ? "Case (agid=" + agid + ", severity=" + severity + ")" : "Recovery") + " distance=" + distance;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setAgid(int agid) {
        this.agid = agid;
    }

    public void setLocationUpdate(Date locationUpdate) {
        this.locationUpdate = locationUpdate;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setKvMap(JSONObject kvMap) {
        this.kvMap = kvMap;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setMyLat(double myLat) {
        this.myLat = myLat;
    }

    public void setMyLng(double myLng) {
        this.myLng = myLng;
    }

    public Case(int agid) {
        this.agid = agid;
    }

    /**
     * Converts kvMap through NetUtils.jsonToMap, passing the base-urn flag along.
     */
    public Map<String, Object> getKvEntries(boolean addBaseurn) {
        return NetUtils.jsonToMap(getKvMap(), addBaseurn);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtId() {
        return extId;
    }

    public Date getFoundDate() {
        return foundDate;
    }

    /**
     * Joins the sorted kv keys with ", " after stripping rmPrefix. For example, keys
     * "symptom_fever" and "symptom_cough" with prefix "symptom_" give "cough, fever". It returns
     * an empty string when there are no keys.
     */
    public String joinKvKeys(String rmPrefix, boolean addBaseurn) {
        SortedSet<String> keys = getKvKeys(addBaseurn);

        StringBuilder sb = new StringBuilder();
        if (keys != null) {
            for (String s : keys) {
                if (rmPrefix != null && rmPrefix.length() > 0)
                    s = s.replace(rmPrefix, "");
                sb.append(s).append(", ");
            }
        }
        // nothing to trim when there are no keys
        if (sb.length() < 2)
            return sb.toString();
        // Drops the trailing ", " left by the loop.
        return sb.toString().substring(0, sb.length() - 2);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public void setFoundDate(Date foundDate) {
        this.foundDate = foundDate;
    }

    /**
     * Sorts by ascending distance. Cases with equal distance compare as 0 even when they differ
     * otherwise, so a sorted set would keep only one of them.
     */
    @Override
    public int compareTo(Case o) {
        if (this.distance == o.getDistance()) return 0;
        else {
            return this.distance > o.getDistance() ? 1 : -1;
        }
    }

    /**
     * Writes every field as an extra under the key fromIntent reads back. Dates are sent as ISO
     * 8601 strings.
     */
    public static void toIntent(Intent data, Case c) {
        data.putExtra("id", c.getId());
        data.putExtra("agid", c.getAgid());
        data.putExtra("page", c.getPage());
        data.putExtra("extId", c.getExtId());
        data.putExtra("severity", c.getSeverity());
        // kvMap is sent as its JSON text, and the extra is left out when kvMap is null.
        if (c.getKvMap() != null)
            data.putExtra("kvmap", c.getKvMap().toString());
        else
            LogUtils.logWarning("Case", "fillIntentWithData cannot set empty kvMap");
        data.putExtra("distance", c.getDistance());
        data.putExtra("lat", c.getLat());
        data.putExtra("lng", c.getLng());
        data.putExtra("myLat", c.getMyLat());
        data.putExtra("myLng", c.getMyLng());
        data.putExtra("message", c.getMessage());
        data.putExtra("tspFoundDate", NetUtils.formatIso8601Date(c.getFoundDate()));
        data.putExtra("tspLocationUpdate", NetUtils.formatIso8601Date(c.getLocationUpdate()));
        data.putExtra("tspStart", NetUtils.formatIso8601Date(c.getStart()));
        data.putExtra("tspLastUpdate", NetUtils.formatIso8601Date(c.getLastUpdate()));

        data.putExtra("new", c.isNew());
        data.putExtra("shown", c.isShown());
    }

    /**
     * Reads the extras written by toIntent into an existing case. Missing extras give id 0, agid
     * 1, page 1, severity 0 and coordinates 0.
     */
    public static void fromIntent(Intent data, Case c) {
        c.setId(data.getLongExtra("id", 0));
        c.setAgid(data.getIntExtra("agid", 1));
        c.setPage(data.getIntExtra("page", 1));
        c.setExtId(data.getStringExtra("extId"));
        c.setSeverity(data.getIntExtra("severity", 0));
        JSONObject kvmap = NetUtils.toJsonObject(data.getStringExtra("kvmap"));
        // When NetUtils.toJsonObject gives null, the case keeps whatever kvMap it already had.
        if (kvmap != null)
            c.setKvMap(kvmap);
        else
            LogUtils.logWarning("Case", "fillDataFromIntent cannot set empty kvMap");
        // A missing distance reads as -1, which compareTo places before any non-negative distance.
        c.setDistance(data.getIntExtra("distance", -1));
        c.setLat(data.getDoubleExtra("lat", 0));
        c.setLng(data.getDoubleExtra("lng", 0));
        c.setMyLat(data.getDoubleExtra("myLat", 0));
        c.setMyLng(data.getDoubleExtra("myLng", 0));
        c.setMessage(data.getStringExtra("message"));

        c.setFoundDate(NetUtils.parseIso8601Date(data.getStringExtra("tspFoundDate")));
        c.setLocationUpdate(NetUtils.parseIso8601Date(data.getStringExtra("tspLocationUpdate")));
        c.setStart(NetUtils.parseIso8601Date(data.getStringExtra("tspStart")));
        c.setLastUpdate(NetUtils.parseIso8601Date(data.getStringExtra("tspLastUpdate")));

        c.setShown(data.getBooleanExtra("shown", true));
        c.setNew(data.getBooleanExtra("new", true));
    }

    /**
     * Treats two cases as the same when the severities match and the start dates and key/values
     * match. A start or kvMap that is missing on either side counts as a match, so two cases of
     * severity 3 with no start and no kvMap are the same. Anything that is not a Case gives false.
     */
    public boolean isSameCase(Object thatObject) {
        boolean sameSeverity = false;
        boolean sameStart = false;
        boolean sameKvMap = false;
        if (thatObject == null) return false;
        if (!(thatObject instanceof Case)) return false;
        Case that = (Case) thatObject;
        if (this.getSeverity() == that.getSeverity()) {
            LogUtils.logDebug(TAG, "have same severity=" + this.getSeverity());
            sameSeverity = true;
        } else {
            LogUtils.logDebug(TAG, "have NOT same severity c=" + this.getSeverity() + " otherCase=" + that.getSeverity());
        }
        // A null start on either side counts as a match instead of a mismatch.
        if ((this.getStart() == null || that.getStart() == null)) {
            sameStart = true;
            LogUtils.logDebug(TAG, "have same null tspStart c=" + this.getStart() + " otherCase=" + that.getStart());
        } else {
            if (this.getStart().equals(that.getStart())) {
                sameStart = true;
                LogUtils.logDebug(TAG, "have same tspStart c=" + this.getStart() + " otherCase=" + that.getStart());
            } else {
                LogUtils.logDebug(TAG, "have NOT same tspStart  c=" + this.getStart() + " otherCase=" + that.getStart());
            }
        }

        if (this.getKvMap() == null || that.getKvMap() == null) {
            sameKvMap = true;
            LogUtils.logDebug(TAG, "have same null kvMap c=" + this.getKvMap() + " otherCase=" + that.getKvMap());
        } else {
            // The key/values are compared as maps built without the base urn, so the order of keys
            // in the JSON text does not matter.
            Map<String, Object> cKVs = NetUtils.jsonToMap(this.getKvMap(), false);
            Map<String, Object> otherCaseKVs = NetUtils.jsonToMap(that.getKvMap(), false);
            if (cKVs.equals(otherCaseKVs)) {
                sameKvMap = true;
                LogUtils.logDebug(TAG, "have same kvMap cKVs=" + cKVs.size() + " otherCaseKVs=" + otherCaseKVs.size());
            } else {
                LogUtils.logDebug(TAG, "have NOT same kvMap c=" + this.getKvMap() + " otherCase=" + that.getKvMap());
            }
        }
        if (sameSeverity && sameStart && sameKvMap) {
            LogUtils.logDebug(TAG, "same=TRUE sameSeverity=" + sameSeverity + " sameStart=" + sameStart + " sameKvMap=" + sameKvMap);
            return true;
        } else {
            LogUtils.logDebug(TAG, "same=FALSE sameSeverity=" + sameSeverity + " sameStart=" + sameStart + " sameKvMap=" + sameKvMap);
            return false;
        }
    }
}

/*
 * Holds a key, value and label, plus an optional title and two lists of strings. Equality and
 * hashing go by title when one is set, and by identity otherwise.
 */
package com.altetor.onetouchlocation.model;

import java.util.ArrayList;

public class ServiceItem {
    private String key;
    private String value;
    private String title;
    private String label;
    private ArrayList<String> items;
    private ArrayList<String> otherItems;

    public ServiceItem(String key, String value, String label) {
        this.key = key;
        this.value = value;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when both titles are set and equal. If either title is null, the
        // check falls back to identity.
        if (obj instanceof ServiceItem) {
            ServiceItem that = (ServiceItem) obj;
            if (that.getTitle() != null && title != null) {
                return that.getTitle().equals(title);
            }
        }
        return super.equals(obj);
    }

    public ArrayList<String> getItems() {
        return items;
    }

    /**
     * True only for a non-null, non-empty label.
     */
    public boolean hasLabel() {
        return this.label != null && this.label.length() > 0;
    }

    @Override
    public int hashCode() {
        // Hashing follows equals: by title when it is set, and otherwise the identity hash.
        if (this.title != null)
            return title.hashCode();
        else
            return super.hashCode();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<String> getOtherItems() {
        return otherItems;
    }

    public void setOtherItems(ArrayList<String> otherItems) {
        this.otherItems = otherItems;
    }
}

/*
 * Holds a Location together with place text that a caller fills in later: city, country, name,
 * address, country code and country name. The location is fixed at construction because it has no
 * setter. Each text field starts null and stays null until its setter runs.
 */
package com.altetor.onetouchlocation.model2;

import android.location.Location;

public class LocationInfo {
    private Location location;
    private String city;
    private String country;
    private String name;
    private String address;
    private String countryCode;
    private String countryName;

    public LocationInfo(Location location) {
        this.location = location;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * True only for a non-null, non-empty name, so an empty string counts as having no name.
     */
    public boolean hasName() {
        return name != null && name.length() > 0;
    }


    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}

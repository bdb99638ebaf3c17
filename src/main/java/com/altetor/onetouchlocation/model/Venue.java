/*
 * Venue record filled from search results. It holds identity, address, position, category and
 * contact fields, plus isNew and isShown flags that start as true. compareTo orders venues by
 * their integer distance alone, and formatAddress joins the address parts for display. putExtras
 * and readExtras copy the fields through an Intent's extras under matching keys so a venue can
 * pass between Android components. state, country and date are not carried.
 */
package com.altetor.onetouchlocation.model;

import android.content.Intent;

import java.util.Date;

public class Venue implements Comparable<Venue>
{
    /**
     * Numeric id, separate from the string extId. It is 0 until set, which is also readExtras'
     * default.
     */
    private long id;
    /**
     * Set from the id field of a search result.
     */
    private String extId;
    private String name;
    private String street;
    private String postalCode;
    private String city;
    private String state;
    private String country;
    private String source;
    private Date date;
    private String category;
    /**
     * Set and read only through the Intent extras shown here.
     */
    private String searchTerm;
    private String phone;
    private double lat;
    private double lng;
    /**
     * The sole key used by compareTo; a search parse defaults it to 1000 when absent.
     */
    private int distance;
    /**
     * Both flags default to true, and readExtras also falls back to true when an extra is absent.
     */
    private boolean isNew = true;
    private boolean isShown = true;

    public Venue()
    {
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public int getDistance()
    {
        return distance;
    }

    public void setDistance(int distance)
    {
        this.distance = distance;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLng()
    {
        return lng;
    }

    public String getName()
    {
        return name;
    }

    public void setExtId(String id)
    {
        extId = id;
    }

    public String getExtId()
    {
        return extId;
    }

    public void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSearchTerm()
    {
        return searchTerm;
    }

    public void setSearchTerm(String search)
    {
        this.searchTerm = search;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public boolean isShown()
    {
        return isShown;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getStreet()
    {
        return street;
    }

    @Override
    public String toString()
    {
        // For example, id 7 and name Cafe give "7 Cafe".
        return id + " " + name;
    }

    @Override
    public int compareTo(Venue another)
    {
        // Orders ascending by distance: a venue at 200 sorts before one at 500, and equal
        // distances give 0. Comparing instead of subtracting avoids int overflow at extreme
        // values.
        if (this.distance == another.getDistance())
        {
            return 0;
        }
        else
        {
            return this.distance > another.getDistance() ? 1 : -1;
        }
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    /**
     * Builds "street, postal city" (and ", country" when asked), skipping a part when null or
     * empty. For example, street "A St 1", postal "12345" and city "Town" give "A St 1, 12345
     * Town". The space between postal code and city is added only when both are present.
     */
    public String formatAddress(boolean includeLocality, boolean includeCountry)
    {
        StringBuilder sb = new StringBuilder();
        if (street != null)
        {
            sb.append(street);
        }
        if (includeLocality)
        {
            if (street != null && street.length() > 0)
            {
                sb.append(", ");
            }
            if (postalCode != null && postalCode.length() > 0)
            {
                sb.append(postalCode);
            }
            if (city != null && city.length() > 0)
            {
                if (postalCode != null && postalCode.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(city);
            }
        }
        if (includeCountry)
        {
            if (country != null && country.length() > 0)
            {
                // The separator depends on the text built so far, so with nothing before it the
                // country stands alone.
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(country);
            }
        }
        return sb.toString();
    }

    /**
     * Fills an existing Venue from extras written by putExtras. Absent numeric extras become 0,
     * absent booleans become true and absent strings become null.
     */
    public static void readExtras(Intent data, Venue place)
    {
        place.setId(data.getLongExtra("id", 0));
        place.setName(data.getStringExtra("name"));
        place.setStreet(data.getStringExtra("street"));
        place.setPostalCode(data.getStringExtra("postalCode"));
        place.setCity(data.getStringExtra("city"));
        place.setExtId(data.getStringExtra("extId"));
        place.setDistance(data.getIntExtra("distance", 0));
        // lat and lng default to 0, the same as a venue parsed without a location.
        place.setLat(data.getDoubleExtra("lat", 0));
        place.setLng(data.getDoubleExtra("lng", 0));
        place.setCategory(data.getStringExtra("category"));
        place.setSource(data.getStringExtra("source"));
        place.setShown(data.getBooleanExtra("shown", true));
        place.setNew(data.getBooleanExtra("new", true));
        place.setPhone(data.getStringExtra("phoneFormatted"));
        place.setSearchTerm(data.getStringExtra("searchTerm"));
    }

    /**
     * Writes under the keys readExtras reads, with the phone under phoneFormatted. The id goes in
     * as a long, so getLongExtra can read it back.
     */
    public static void putExtras(Intent intent, Venue p)
    {
        intent.putExtra("name", p.getName());
        intent.putExtra("extId", p.getExtId());
        intent.putExtra("street", p.getStreet());
        intent.putExtra("postalCode", p.getPostalCode());
        intent.putExtra("distance", p.getDistance());
        intent.putExtra("city", p.getCity());
        intent.putExtra("lat", p.getLat());
        intent.putExtra("lng", p.getLng());
        intent.putExtra("source", p.getSource());
        intent.putExtra("category", p.getCategory());
        intent.putExtra("id", p.getId());
        intent.putExtra("new", p.isNew());
        intent.putExtra("shown", p.isShown());
        intent.putExtra("phoneFormatted", p.getPhone());
        intent.putExtra("searchTerm", p.getSearchTerm());
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public void setShown(boolean isShown)
    {
        this.isShown = isShown;
    }
}

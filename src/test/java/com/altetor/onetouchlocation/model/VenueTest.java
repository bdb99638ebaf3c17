/*
 * Checks that a venue with no street formats as postal code and city, and adds the country after a
 * comma only when the second flag is set.
 */
package com.altetor.onetouchlocation.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VenueTest {

    @Test
    public void addressSkipsAMissingStreetAndSeparatesTheCountry() {
        Venue venue = new Venue();
        venue.setPostalCode("10115");
        venue.setCity("Berlin");
        venue.setCountry("Germany");
        assertEquals("10115 Berlin", venue.formatAddress(true, false));
        assertEquals("10115 Berlin, Germany", venue.formatAddress(true, true));
    }
}

package com.altetor.onetouchlocation.util;

import android.graphics.PointF;

import java.math.BigDecimal;

public class GeoMath {

    /**
     * new BigDecimal(double) takes the exact binary value. So 2.675 at scale 2 with HALF_UP gives
     * 2.67, since the stored value is just below 2.675.
     */
    public static double roundDouble(double value, int scale, int roundingMode) {

        BigDecimal bd = new BigDecimal(value);

        bd = bd.setScale(scale, roundingMode);

        return bd.doubleValue();
    }

    /**
     * Point reached from source after distanceInMeters along the initial bearing (degrees
     * clockwise from north), on a sphere. PointF x holds latitude and y longitude, both in
     * degrees. Example: 111,195 m at bearing 0 from (0, 0) gives about (1, 0).
     */
    public static PointF destinationPoint(PointF source, double distanceInMeters, double bearing) {
        //	φ2 = asin( sin φ1 ⋅ cos δ + cos φ1 ⋅ sin δ ⋅ cos θ )

        double radiusEarth        = 6371.0 * 1000.0;                  // Earth's radius in meters
        double angularDistanceRad = distanceInMeters / radiusEarth; // angular distance from source point in radians
        double bearingRad         = Math.toRadians(bearing);

        double latRad = Math.toRadians(source.x);
        double lngRad = Math.toRadians(source.y);

        //	φ2 = asin( sin φ1 ⋅ cos δ + cos φ1 ⋅ sin δ ⋅ cos θ )
        double latDestRad = Math.asin( Math.sin(latRad)*Math.cos(angularDistanceRad) +
                Math.cos(latRad)*Math.sin(angularDistanceRad)*Math.cos(bearingRad) );

        //λ2 = λ1 + atan2( sin θ ⋅ sin δ ⋅ cos φ1, cos δ − sin φ1 ⋅ sin φ2 )

        double lngDestRad = lngRad + Math.atan2( Math.sin(bearingRad)*Math.sin(angularDistanceRad)*Math.cos(latRad),
                Math.cos(angularDistanceRad) - Math.sin(latRad)*Math.sin(latDestRad) );

        lngDestRad = (lngDestRad + 3*Math.PI) % (2*Math.PI) - Math.PI;  // wrap longitudes beyond ±180° back into range

        double lngDest = Math.toDegrees(lngDestRad);
        double latDest = Math.toDegrees(latDestRad);

        // Float keeps about 7 significant digits, so longitudes near ±180° are only accurate to
        // around a metre.
        return new PointF((float)latDest, (float)lngDest);
    }
}

/*
 * Reads the sticky battery-changed broadcast and turns it into a five-slot float array:
 * percentage, temperature in °C, and 1/0 flags for charging, USB plug and AC plug. Each store
 * method calls getBatteryStatusValues afresh, takes one slot, saves it as a string preference
 * through OTLManager and returns it. Storing several values therefore queries the battery several
 * times.
 */
package com.altetor.onetouchlocation.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.altetor.onetouchlocation.OTLManager;

public class BatteryUtils {
    private static final String logTag = BatteryUtils.class.getSimpleName();


    public static int storeBatteryCharging(Context context) {
        // Index 2 is the charging flag; Math.round turns 1.0F into 1 and 0.0F into 0.
        int isCharging = Math.round(getBatteryStatusValues(context)[2]);

        // The value is saved as its decimal string, for example "1", not as a numeric preference.
        OTLManager.getInstance().setPrefString("PREF_BATTERY_CHARGING", String.valueOf(isCharging));

        LogUtils.logDebug(logTag, "getHealthBatteryIsCharging() " + isCharging);

        return isCharging;
    }

    public static int storeBatteryUsbCharging(Context context) {
        int isUsbConnected = Math.round(getBatteryStatusValues(context)[3]);

        OTLManager.getInstance().setPrefString("PREF_BATTERY_CHARGING_USB", String.valueOf(isUsbConnected));

        LogUtils.logDebug(logTag, "getHealthBatteryIsUsbConnected() " + isUsbConnected);

        return isUsbConnected;
    }

    public static int storeBatteryAcCharging(Context context) {
        int isAcConnected =  Math.round(getBatteryStatusValues(context)[4]);

        OTLManager.getInstance().setPrefString("PREF_BATTERY_CHARGING_AC", String.valueOf(isAcConnected));

        LogUtils.logDebug(logTag, "getHealthBatteryIsUsbConnected() " + isAcConnected);

        return isAcConnected;
    }

    /**
     * Stores -1.0 when no battery data could be read.
     */
    public static float storeBatteryPercentage(Context context) {
        float percentage = getBatteryStatusValues(context)[0];

        OTLManager.getInstance().setPrefString("PREF_BATTERY_PERCENTAGE", String.valueOf(percentage));

        LogUtils.logDebug(logTag, "getHealthBatteryPercentage() " + percentage + "%");

        return percentage;
    }

    public static float storeBatteryTemp(Context context) {
        float temp = getBatteryStatusValues(context)[1];

        OTLManager.getInstance().setPrefString("PREF_BATTERY_TEMP", String.valueOf(temp));

        LogUtils.logDebug(logTag, "getHealthBatteryTemp() " + temp + "°C");

        return temp;
    }


    /**
     * The slot order is fixed by the array built below, and callers index it directly.
     */
    public static float[] getBatteryStatusValues(Context context) {

        // These defaults are returned unchanged when the broadcast is unavailable or reading it
        // throws: -1 for percentage and temperature, 0 for each flag.
        float batteryTemp = -1.0F;
        float percentage = -1.0F;
        float batteryIsCharging = 0.0F;
        float batteryIsUsbConnected = 0.0F;
        float batteryIsAcConnected = 0.0F;

        try {

            // get current battery information
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryStatus != null) {

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                // A full battery that is still reported this way counts as charging.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                batteryIsCharging = isCharging ? 1.0F : 0.0F;



                int chargeState = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                // A missing plug extra gives -1, which matches neither USB nor AC, so both flags
                // stay 0; any other plug type also leaves both at 0.
                boolean usbCharge = chargeState == BatteryManager.BATTERY_PLUGGED_USB;

                batteryIsUsbConnected = usbCharge ? 1.0F : 0.0F;

                boolean acCharge = chargeState == BatteryManager.BATTERY_PLUGGED_AC;

                batteryIsAcConnected = acCharge ? 1.0F : 0.0F;

                int level   = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale   = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                int temp    = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                // The extra is in tenths of a degree Celsius, so 254 becomes 25.4.
                batteryTemp = temp / 10F;

                // A level of 45 on a scale of 50 gives 90.0; on a scale of 100 the level is
                // already the percentage.
                percentage = (float)(100 * level) / (float) scale;

                LogUtils.logInfo(logTag, "Health Battery " +
                        percentage +
                        "% batteryTemp=" + batteryTemp + "°C" +
                        " level=" + level + " scale=" + scale +
                        " isCharging=" + isCharging +
                        " usbCharge=" + usbCharge +
                        " acCharge=" + acCharge);
            }
            else {
                LogUtils.logWarning(logTag, "getHealthBattery() cannot get batteryStatus=" + batteryStatus);
            }
        }
        catch (Exception ex) {
            LogUtils.logError(logTag, "Error in getHealthBattery() ", ex);
        }

        return new float[] {
                percentage,
                batteryTemp,
                batteryIsCharging,
                batteryIsUsbConnected,
                batteryIsAcConnected  };
    }

}

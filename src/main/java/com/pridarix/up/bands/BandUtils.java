/*
 * Maps the current or a given band object to localized strings, image and icon resource ids, and
 * readiness checks before recording. The no-argument helpers read the band from BandManager's
 * singleton; the others take a JBand, and each switches on its BandType, with several types
 * sharing a branch. ensureBandReady checks Bluetooth, then readiness, then a fatal fault, and
 * shows at most one dialog or screen. getBandStatusIcon picks one of six lazily built static icon
 * maps and walks a fixed order of conditions to choose a drawable id. The nested constant classes,
 * enums and MARKER_GROUPS only hold values for callers to read.
 */
package com.pridarix.up.bands;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.telnonex.activeband.ABDefs;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.help.TroubleshootingActivity;
import com.pridarix.up.settings.SwitchBluetoothOnDialog;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageProvider;
import com.pridarix.up.ui.bands.ImageType;

import java.util.HashMap;
import java.util.Map;

public class BandUtils {

    /**
     * getName returns the fully qualified class name, so log lines carry the package path as well
     * as the class.
     */
    private static final String TAG = BandUtils.class.getName();

    /**
     * Each constant holds a fixed integer code, returned by getValue, that does not match its
     * ordinal: TWIST is ordinal 0 but value 2, and 4 is skipped between CROSS and CIRCLE.
     */
    public enum BandPattern {
        TWIST(2),
        CROSS(3),
        CIRCLE(5),
        HEX(6),
        DIAMOND(7),
        SPECTRUM(8);

        private int patternValue;

        BandPattern(int patternValue) {
            this.patternValue = patternValue;
        }

        /**
         * Callers that need the numeric code must use this and not ordinal(), since the two differ
         * for every constant.
         */
        public int getValue() {
            return patternValue;
        }
    }

    /**
     * Same pattern as BandPattern: FLAT is ordinal 0 with value 1, THIN is ordinal 1 with value 3.
     */
    public enum BandStrap {
        FLAT(1),
        THIN(3);

        private int strapValue;

        BandStrap(int strapValue) {
            this.strapValue = strapValue;
        }

        public int getValue() {
            return strapValue;
        }
    }

    /**
     * Plain int constants whose names repeat their values, so a reader sees the raw code directly;
     * declaration order is not numeric order.
     */
    public static class SpitzBandColor {
        public static final int COLOR_0 = 0;
        public static final int COLOR_2 = 2;
        public static final int COLOR_1 = 1;
        public static final int COLOR_3 = 3;
        public static final int COLOR_4 = 4;
        public static final int COLOR_6 = 6;
        public static final int COLOR_9 = 9;
        public static final int COLOR_38 = 38;
        public static final int COLOR_17 = 17;
        public static final int COLOR_19 = 19;
        public static final int COLOR_21 = 21;
        public static final int COLOR_54 = 54;
        public static final int COLOR_83 = 83;
        public static final int COLOR_86 = 86;
        public static final int COLOR_99 = 99;
        public static final int COLOR_100 = 100;
        public static final int COLOR_101 = 101;
        public static final int COLOR_102 = 102;
    }

    /**
     * Shares the values 0 to 86 with SpitzBandColor except 99 to 102, which are replaced here by
     * 96, 97 and 98.
     */
    public static class ThorpeBandColor {
        public static final int COLOR_0 = 0;
        public static final int COLOR_2 = 2;
        public static final int COLOR_1 = 1;
        public static final int COLOR_3 = 3;
        public static final int COLOR_4 = 4;
        public static final int COLOR_6 = 6;
        public static final int COLOR_9 = 9;
        public static final int COLOR_38 = 38;
        public static final int COLOR_17 = 17;

        public static final int COLOR_19 = 19;
        public static final int COLOR_21 = 21;
        public static final int COLOR_54 = 54;
        public static final int COLOR_86 = 86;
        public static final int COLOR_83 = 83;
        public static final int COLOR_96 = 96;
        public static final int COLOR_97 = 97;
        public static final int COLOR_98 = 98;
    }

    /**
     * Another set of int codes whose names echo their values; 82, 80, 40, 22, 25 and 23 appear
     * only in this class.
     */
    public static class MXBandColor {
        public static final int COLOR_0 = 0;
        public static final int COLOR_6 = 6;
        public static final int COLOR_1 = 1;
        public static final int COLOR_2 = 2;
        public static final int COLOR_3 = 3;
        public static final int COLOR_19 = 19;
        public static final int COLOR_82 = 82;
        public static final int COLOR_38 = 38;
        public static final int COLOR_9 = 9;
        public static final int COLOR_80 = 80;
        public static final int COLOR_40 = 40;
        public static final int COLOR_54 = 54;
        public static final int COLOR_83 = 83;
        public static final int COLOR_22 = 22;
        public static final int COLOR_25 = 25;
        public static final int COLOR_23 = 23;
    }

    /**
     * Five consecutive size codes, 10 through 14.
     */
    public static class MXBandSize {
        public static final int SIZE_10 = 10;
        public static final int SIZE_11 = 11;
        public static final int SIZE_12 = 12;
        public static final int SIZE_13 = 13;
        public static final int SIZE_14 = 14;
    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, so the null check makes such a
     * device report false instead of throwing.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Get a localized string for the native name of the current band with the given argument
     * inserted into the string.
     *
     * @param format the argument inserted into the band specific localized format string.
     */
    public static String getBandString(String format) {
        // Uses peekBand, while ensureBandReady below uses getCurrentBand, so the two helpers may
        // see different band objects.
        return getBandString(BandManager.getInstance().peekBand(), format);
    }

    /**
     * Get a localized string for the native name of the given band with the given argument
     * inserted into the string.
     *
     * @param format the argument inserted into the band specific localized format string.
     */
    public static String getBandString(JBand band, String format) {
        // A null band, or a type not listed in the switch, skips every case and reaches the
        // generic string at the end; the switch has no default.
        if (band != null) {
            switch (band.getBandType()) {
                case Pele:
                    return ArmstrongApplication.getInstance().getString(R.string.CU, format);
                case Thorpe:
                    return ArmstrongApplication.getInstance().getString(R.string.CX, format);
                // Sky and Phelps fall through to one shared format string.
                case Sky:
                case Phelps:
                    return ArmstrongApplication.getInstance().getString(R.string.CV, format);
                case Spitz:
                    return ArmstrongApplication.getInstance().getString(R.string.CW, format);
                case Deion:
                    return ArmstrongApplication.getInstance().getString(R.string.CT, format);
                case Armstrong:
                    return ArmstrongApplication.getInstance().getString(R.string.CY, format);
                case Pottier:
                    return ArmstrongApplication.getInstance().getString(R.string.CZ, format);
                case Android_wear:
                    return ArmstrongApplication.getInstance().getString(R.string.Wy, format);
            }
        }

        // Fallback for a null band or an unlisted type; format is still inserted, so the caller
        // gets a filled-in sentence in every case.
        return ArmstrongApplication.getInstance().getString(R.string.WA, format);
    }

    /**
     * Get a localized string for the band name of the current band.
     */
    public static String getBandTypeName() {
        // Same type-to-resource switch as getBandString, with no format argument; Sky and Phelps
        // again share one string, and a null band gets the generic name.
        JBand band = BandManager.getInstance().peekBand();
        if (band != null) {
            switch (band.getBandType()) {
                case Pele:
                    return ArmstrongApplication.getInstance().getString(R.string.Yj);
                case Thorpe:
                    return ArmstrongApplication.getInstance().getString(R.string.Yn);
                case Sky:
                case Phelps:
                    return ArmstrongApplication.getInstance().getString(R.string.Yk);
                case Spitz:
                    return ArmstrongApplication.getInstance().getString(R.string.Ym);
                case Deion:
                    return ArmstrongApplication.getInstance().getString(R.string.Yi);
                case Armstrong:
                    return ArmstrongApplication.getInstance().getString(R.string.Yo);
                case Pottier:
                    return ArmstrongApplication.getInstance().getString(R.string.Yp);
                case Android_wear:
                    return ArmstrongApplication.getInstance().getString(R.string.Yq);
            }
        }

        return ArmstrongApplication.getInstance().getString(R.string.Yl);
    }

    /**
     * Get a localized string for the potentially detailed band type
     *
     * @return a localized string
     */
    public static String getBandTypeDescription() {
        // Parallel to getBandTypeName but picks a different set of strings, used for example
        // inside the error dialog message below.
        JBand band = BandManager.getInstance().peekBand();
        if (band != null) {
            switch (band.getBandType()) {
                case Pele:
                    return ArmstrongApplication.getInstance().getString(R.string.Wh);
                case Thorpe:
                    return ArmstrongApplication.getInstance().getString(R.string.We);
                case Sky:
                case Phelps:
                    return ArmstrongApplication.getInstance().getString(R.string.Wf);
                case Spitz:
                    return ArmstrongApplication.getInstance().getString(R.string.Wd);
                case Deion:
                    return ArmstrongApplication.getInstance().getString(R.string.Wx);
                case Armstrong:
                    return ArmstrongApplication.getInstance().getString(R.string.Wg);
                case Pottier:
                    return ArmstrongApplication.getInstance().getString(R.string.Wc);
                case Android_wear:
                    return ArmstrongApplication.getInstance().getString(R.string.WE);
            }
        }

        return ArmstrongApplication.getInstance().getString(R.string.QW);
    }

    /**
     * This method ensures that that the connected band is prepared for normal use.
     * <p/>
     * 1. Make sure Bluetooth is enabled
     * 2. Ensure the band's status is sufficiently progressed to allow recording
     * 3. If these requirements are not met, show a message to the user
     *
     * @param fragmentActivity the activity that owns this context
     * @return true if a message was shown to the user, false otherwise
     */
    public static boolean ensureBandReady(final FragmentActivity fragmentActivity) {
        // Delegates with the band from getCurrentBand; the return value tells the caller whether
        // the user was already shown something, so it can stop its own flow.
        return ensureBandReady(BandManager.getInstance().getCurrentBand(), fragmentActivity);
    }

    /**
     * See {@code ensureBandReady()}. Uses the given band instance instead.
     */
    public static boolean ensureBandReady(final JBand band, final FragmentActivity fragmentActivity) {
        // A null or non-wearable band returns false at once, so no prompt is shown for it. The
        // checks run in a fixed order: Bluetooth first, then readiness, then fatal fault, so a
        // band that is both not ready and faulted shows the error dialog, not the troubleshooting
        // screen.
        if (band != null && band.isWearableType()) {
            if (isBluetoothEnabled()) {
                // Not ready takes priority over the sync event; only a ready band reaches the
                // fatal-fault test.
                if (!band.isReady()) {
                    showBandErrorDialog(band.getBandType(), fragmentActivity);
                    return true;
                }
                // if band in fatal fault get out so user can get it reset
                else if (band.getSyncEvent() == BandManager.BandEvent.FATAL_FAULT) {
                    // Opens the troubleshooting screen directly, with no dialog, and reports true
                    // like the other prompt branches.
                    Intent faultIntent = new Intent(fragmentActivity, TroubleshootingActivity.class);
                    fragmentActivity.startActivity(faultIntent);
                    return true;
                } else { // all ready for recording
                    // Only path through a wearable band that returns false: Bluetooth on, band
                    // ready, and sync event not FATAL_FAULT.
                    return false;
                }
            } else { // have to prompt for bluetooth
                // Uses the platform fragment manager from the activity, not the support one; the
                // tag lets the dialog be found later by that name.
                new SwitchBluetoothOnDialog().show(fragmentActivity.getFragmentManager(), "bluetoothdialog");
                return true;
            }
        }
        // Reached only for a null or non-wearable band.
        return false;
    }

    /**
     * Displays a band specific error dialog to users.
     *
     * @param rBandType        band that is in error
     * @param fragmentActivity the activity associated with the error
     */
    public static void showBandErrorDialog(BandManager.BandType rBandType, final FragmentActivity fragmentActivity) {
        // Build the alert dialog
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(fragmentActivity);

        // Picks one message per band type; the buttons added afterwards are the same for every
        // type.
        switch (rBandType) {
            case Pele:
                alertDialogBuilder.setMessage(fragmentActivity.getString(R.string.qj));
                break;
            case Sky:
            case Phelps:
            case Spitz:
            case Thorpe:
            case Deion:
                // The inserted text comes from getBandTypeDescription, which reads the band from
                // BandManager and not from rBandType, so the message names the current band even
                // if another type was passed.
                alertDialogBuilder.setMessage(fragmentActivity.getString(R.string.qk, getBandTypeDescription()));
                break;
            case Armstrong:
            // Armstrong, Pottier, Android_wear and any other unlisted type share this message.
            default:
                alertDialogBuilder.setMessage(fragmentActivity.getString(R.string.qi));
                break;
        }

        // Set up the OK/positive action handling
        alertDialogBuilder.setPositiveButton(fragmentActivity.getString(R.string.sh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Set up the troubleshoot action handling
        alertDialogBuilder.setNegativeButton(fragmentActivity.getString(R.string.LC), new DialogInterface.OnClickListener() {
            // The negative button is the route to troubleshooting; the positive button only closes
            // the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses before starting the activity, so the dialog does not stay attached to
                // the activity while the new screen opens.
                dialog.dismiss();
                // Start the troubleshoot activity
                Intent intent = new Intent(fragmentActivity, TroubleshootingActivity.class);
                fragmentActivity.startActivity(intent);
            }
        });

        // Ensure we actually show the dialog
        alertDialogBuilder.show();
    }

    /**
     * Each image getter fetches the provider for one ImageType and asks it for the drawable
     * resource id at the given angle; the angle is passed through unchanged.
     */
    public static int getPottierChargingVerticalImage(int angle) {
        return getImageProvider(ImageType.POTTIER_CHARGING_VERTICAL).getImageResource(angle);
    }

    public static int getPeleHeroImage(int angle) {
        return getImageProvider(ImageType.PELE_HERO).getImageResource(angle);
    }

    public static int getPottierFlatCappedImage(int angle) {
        return getImageProvider(ImageType.POTTIER_FLAT_CAPPED).getImageResource(angle);
    }

    public static int getPottierFlatImage(int angle) {
        return getImageProvider(ImageType.POTTIER_FLAT).getImageResource(angle);
    }

    public static int getPottierWithPhoneImage(int angle) {
        return getImageProvider(ImageType.POTTIER_WITH_PHONE).getImageResource(angle);
    }

    public static int getPottierOnWristImage(int angle) {
        return getImageProvider(ImageType.POTTIER_ON_WRIST).getImageResource(angle);
    }

    public static int getArmstrongOnWristImage(int angle) {
        return getImageProvider(ImageType.ARMSTRONG_ON_WRIST).getImageResource(angle);
    }

    public static int getArmstrongCappedImage(int angle) {
        return getImageProvider(ImageType.ARMSTRONG_CAPPED).getImageResource(angle);
    }

    public static int getArmstrongPlugInImage(int angle) {
        return getImageProvider(ImageType.ARMSTRONG_PLUG_IN).getImageResource(angle);
    }

    public static int getArmstrongNoCapImage(int angle) {
        return getImageProvider(ImageType.ARMSTRONG_NO_CAP).getImageResource(angle);
    }

    /**
     * Single place where the factory is called, so every image getter above resolves its provider
     * the same way.
     */
    private static ImageProvider getImageProvider(ImageType type) {
        return ImageFactory.getProvider(type);
    }


    /**
     * Retrieve a band identifier for the given band.
     * <p/>
     * Note: Not all bands provide an identifier.
     *
     * @param band the band to get a string identifier for
     */
    public static String getBandIdentifier(JBand band) {
        // Starts as null and stays null unless the Sky branch finds a BandSparta, so null is the
        // normal result for every other type and for a null band.
        String bandIdentifier = null;
        if (band != null) {
            switch (band.getBandType()) {
                case Pele:
                    // no identifier on this band
                    break;
                // A Sky band that is not a BandSparta is logged with the same message as the
                // default branch and still returns null.
                case Sky:
                    if (band instanceof BandSparta) {
                        // The identifier is the string from getNfcString on the BandSparta.
                        bandIdentifier = ((BandSparta) band).getNfcString();
                    } else {
                        JBLog.debugToLogcat(TAG, "Unknown Band Type = " + band.getBandType());
                    }
                    break;
                case Spitz:
                    break;
                case Phelps:
                    break;
                case Deion:
                    break;
                case Armstrong:
                    break;
                case Pottier:
                    break;
                case Android_wear:
                    break;
                case Thorpe:
                    break;
                // Reached only for a BandType not listed above; it logs and leaves the identifier
                // null.
                default:
                    JBLog.debugToLogcat(TAG, "Unknown Band Type = " + band.getBandType());
            }
        }

        // Callers must handle null, which is returned for most types.
        return bandIdentifier;
    }

    /**
     * Keys for the icon maps below; the maps hold different subsets of these keys, and none of
     * them has FATAL_FAULT or DISCONNECTED except that SKY_ICONS has DISCONNECTED.
     */
    public enum BandIconType {
        FATAL_FAULT,
        TROUBLE_CONNECTING,
        POWER_NAP,
        SLEEP,
        WORKOUT,
        LOW_BATTERY,
        HEADER_BAND,
        BLUETOOTH_OFF,
        PAIR_BAND,
        FIRMWARE_READY,
        DISCONNECTED
    }

    /**
     * Each of the six maps starts null and is built on the first call that needs it, then reused;
     * the returned map is this shared instance, so a caller that changes it changes every later
     * result.
     */
    private static Map<BandIconType, Integer> PELE_ICONS = null;

    private static Map<BandIconType, Integer> SKY_ICONS = null;

    private static Map<BandIconType, Integer> DEFAULT_ICONS = null;

    private static Map<BandIconType, Integer> PELE_ALT_ICONS = null;

    private static Map<BandIconType, Integer> SKY_ALT_ICONS = null;

    private static Map<BandIconType, Integer> DEFAULT_ALT_ICONS = null;

    /**
     * Pele has its own map, five types share SKY_ICONS, and Armstrong, Pottier and any other type,
     * including Android_wear, share DEFAULT_ICONS.
     */
    public static Map<BandIconType, Integer> getBandIcons(BandManager.BandType rBandType) {
        switch (rBandType) {
            case Pele:
                if (PELE_ICONS == null) {
                    PELE_ICONS = new HashMap<BandIconType, Integer>();
                    PELE_ICONS.put(BandIconType.TROUBLE_CONNECTING, R.drawable.yb);
                    PELE_ICONS.put(BandIconType.POWER_NAP, R.drawable.xR);
                    PELE_ICONS.put(BandIconType.SLEEP, R.drawable.xU);
                    PELE_ICONS.put(BandIconType.WORKOUT, R.drawable.xZ);
                    PELE_ICONS.put(BandIconType.LOW_BATTERY, R.drawable.xt);
                    PELE_ICONS.put(BandIconType.HEADER_BAND, R.drawable.xx);
                    PELE_ICONS.put(BandIconType.BLUETOOTH_OFF, R.drawable.xv);
                    PELE_ICONS.put(BandIconType.PAIR_BAND, R.drawable.xP);
                    PELE_ICONS.put(BandIconType.FIRMWARE_READY, R.drawable.xW);
                }

                return PELE_ICONS;

            // These five types share one map, so an icon change here affects all of them.
            case Thorpe:
            case Sky:
            case Spitz:
            case Phelps:
            case Deion:
                if (SKY_ICONS == null) {
                    SKY_ICONS = new HashMap<BandIconType, Integer>();
                    SKY_ICONS.put(BandIconType.TROUBLE_CONNECTING, R.drawable.Dy);
                    SKY_ICONS.put(BandIconType.POWER_NAP, R.drawable.Dm);
                    SKY_ICONS.put(BandIconType.SLEEP, R.drawable.Dq);
                    SKY_ICONS.put(BandIconType.WORKOUT, R.drawable.Dw);
                    SKY_ICONS.put(BandIconType.LOW_BATTERY, R.drawable.Dc);
                    SKY_ICONS.put(BandIconType.HEADER_BAND, R.drawable.Dh);
                    SKY_ICONS.put(BandIconType.BLUETOOTH_OFF, R.drawable.De);
                    SKY_ICONS.put(BandIconType.PAIR_BAND, R.drawable.Dk);
                    SKY_ICONS.put(BandIconType.FIRMWARE_READY, R.drawable.Du);
                    SKY_ICONS.put(BandIconType.DISCONNECTED, R.drawable.Dg);
                }

                return SKY_ICONS;

            // DEFAULT_ICONS has no FIRMWARE_READY or DISCONNECTED entry.
            case Armstrong:
            case Pottier:
            default:
                if (DEFAULT_ICONS == null) {
                    DEFAULT_ICONS = new HashMap<BandIconType, Integer>();
                    DEFAULT_ICONS.put(BandIconType.TROUBLE_CONNECTING, R.drawable.nL);
                    DEFAULT_ICONS.put(BandIconType.POWER_NAP, R.drawable.qr);
                    DEFAULT_ICONS.put(BandIconType.SLEEP, R.drawable.qt);
                    DEFAULT_ICONS.put(BandIconType.WORKOUT, R.drawable.qv);
                    DEFAULT_ICONS.put(BandIconType.LOW_BATTERY, R.drawable.ql);
                    DEFAULT_ICONS.put(BandIconType.HEADER_BAND, R.drawable.jC);
                    DEFAULT_ICONS.put(BandIconType.BLUETOOTH_OFF, R.drawable.qn);
                    DEFAULT_ICONS.put(BandIconType.PAIR_BAND, R.drawable.qp);
                }

                return DEFAULT_ICONS;
        }
    }

    /**
     * Same type grouping as getBandIcons, with smaller maps: none has BLUETOOTH_OFF or PAIR_BAND,
     * and DEFAULT_ALT_ICONS also lacks FIRMWARE_READY.
     */
    public static Map<BandIconType, Integer> getAltBandIcons(BandManager.BandType rBandType) {
        switch (rBandType) {
            case Pele:
                if (PELE_ALT_ICONS == null) {
                    PELE_ALT_ICONS = new HashMap<BandIconType, Integer>();
                    PELE_ALT_ICONS.put(BandIconType.TROUBLE_CONNECTING, R.drawable.xN);
                    PELE_ALT_ICONS.put(BandIconType.POWER_NAP, R.drawable.xH);
                    PELE_ALT_ICONS.put(BandIconType.SLEEP, R.drawable.xJ);
                    PELE_ALT_ICONS.put(BandIconType.WORKOUT, R.drawable.xL);
                    PELE_ALT_ICONS.put(BandIconType.LOW_BATTERY, R.drawable.xB);
                    PELE_ALT_ICONS.put(BandIconType.HEADER_BAND, R.drawable.xz);
                    PELE_ALT_ICONS.put(BandIconType.FIRMWARE_READY, R.drawable.xF);
                }

                return PELE_ALT_ICONS;

            case Thorpe:
            case Sky:
            case Spitz:
            case Phelps:
            case Deion:
                if (SKY_ALT_ICONS == null) {
                    SKY_ALT_ICONS = new HashMap<BandIconType, Integer>();
                    SKY_ALT_ICONS.put(BandIconType.TROUBLE_CONNECTING, R.drawable.Cl);
                    SKY_ALT_ICONS.put(BandIconType.POWER_NAP, R.drawable.Cf);
                    SKY_ALT_ICONS.put(BandIconType.SLEEP, R.drawable.Ch);
                    SKY_ALT_ICONS.put(BandIconType.WORKOUT, R.drawable.Cj);
                    SKY_ALT_ICONS.put(BandIconType.LOW_BATTERY, R.drawable.BZ);
                    SKY_ALT_ICONS.put(BandIconType.HEADER_BAND, R.drawable.BX);
                    SKY_ALT_ICONS.put(BandIconType.FIRMWARE_READY, R.drawable.Cd);
                }


                return SKY_ALT_ICONS;

            case Armstrong:
            case Pottier:
            default:
                if (DEFAULT_ALT_ICONS == null) {
                    DEFAULT_ALT_ICONS = new HashMap<BandIconType, Integer>();
                    DEFAULT_ALT_ICONS.put(BandIconType.TROUBLE_CONNECTING, R.drawable.ee);
                    DEFAULT_ALT_ICONS.put(BandIconType.POWER_NAP, R.drawable.dY);
                    DEFAULT_ALT_ICONS.put(BandIconType.SLEEP, R.drawable.ea);
                    DEFAULT_ALT_ICONS.put(BandIconType.WORKOUT, R.drawable.ec);
                    DEFAULT_ALT_ICONS.put(BandIconType.LOW_BATTERY, R.drawable.dV);
                    DEFAULT_ALT_ICONS.put(BandIconType.HEADER_BAND, R.drawable.dT);
                }

                return DEFAULT_ALT_ICONS;
        }
    }

    /**
     * Returns a drawable id for the band's status, or 0 when nothing applies outside the current
     * day. Example: a Sky band, not legacy or offline, with Bluetooth on, event CONNECTION_TIMEOUT
     * and isAlternative true, reads TROUBLE_CONNECTING from SKY_ALT_ICONS.
     */
    public static int getBandStatusIcon(BandManager.BandEvent event, final JBand band, boolean inCurrentDay, boolean isAlternative) {
        // Starting value, returned unchanged for a null band; it is the same id that DEFAULT_ICONS
        // stores for PAIR_BAND.
        int rValue = R.drawable.qp;
        JBLog.debugToLogcat(TAG, "getBandStatusIcon, event = " + event + " and band = " + band);

        if (band != null) {

            // Android_wear bands never consult the icon maps; they only choose between two ids
            // based on a stored preference.
            if (band.getBandType() == BandManager.BandType.Android_wear) {

                JBLog.debug(TAG, "Band is android wear - selecting appropriate icon.");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance());
                // A missing preference counts as true, so a watch with no saved setting shows the
                // steps icon.
                boolean areStepsEnabled = sharedPref.getBoolean("preferences_android_wear_step_enabled", true);
                JBLog.debug(TAG, "Are steps enabled on the watch: " + areStepsEnabled);
                if (areStepsEnabled) {
                    rValue = R.drawable.zq; //Android steps icon.
                } else {
                    rValue = R.drawable.qp;
                }


            } else {

                // The alternative maps hold fewer keys than the plain ones: none has BLUETOOTH_OFF
                // or PAIR_BAND, so those two are read from the plain map, and neither default map
                // has FIRMWARE_READY, so that branch checks for the key. Every get below is unboxed
                // into an int, so a key missing from the chosen map throws NullPointerException
                // instead of falling back.
                Map<BandIconType, Integer> icons = isAlternative ? getAltBandIcons(band.getBandType()) : getBandIcons(band.getBandType());


                // Legacy or offline bands show the header icon before any Bluetooth or event
                // check, so they never get a Bluetooth-off or trouble icon.
                if (band.isLegacy() || band.isOffline()) {
                    rValue = icons.get(BandIconType.HEADER_BAND);
                } else if (!BandManager.getInstance().isBluetoothEnabled()) {
                    // Checks Bluetooth through BandManager, not this class's isBluetoothEnabled,
                    // and always reads the plain map.
                    rValue = getBandIcons(band.getBandType()).get(BandIconType.BLUETOOTH_OFF);
                } else {
                    // Only the two fault events and PAIR_BAND_AGAIN pick an icon from the event;
                    // every other event falls to the recording-state check.
                    switch (event) {
                        case PAIR_BAND_AGAIN:
                            rValue = getBandIcons(band.getBandType()).get(BandIconType.PAIR_BAND);
                            break;
                        case FATAL_FAULT: // intentional fall through
                        case CONNECTION_TIMEOUT:
                            rValue = icons.get(BandIconType.TROUBLE_CONNECTING);
                            break;
                        default:
                            band.getRecordingState();
                            // An active recording mode takes priority over low battery and
                            // firmware status.
                            switch (band.readRecordingState()) {
                                case POWER_NAP:
                                    rValue = icons.get(BandIconType.POWER_NAP);
                                    break;
                                case SLEEP:
                                    rValue = icons.get(BandIconType.SLEEP);
                                    break;
                                case WORKOUT:
                                    rValue = icons.get(BandIconType.WORKOUT);
                                    break;
                                default:
                                    // Order inside the idle case: low battery, then completed
                                    // firmware update (only if the chosen map has that key), then
                                    // the header icon.
                                    if (band.isBatteryLow()) {
                                        rValue = icons.get(BandIconType.LOW_BATTERY);
                                    } else if(band.getOtaEvent() == BandManager.BandEvent.OTA_STAGE_COMPLETED && icons.containsKey(BandIconType.FIRMWARE_READY))
                                    {
                                        rValue = icons.get(BandIconType.FIRMWARE_READY);
                                    }
                                    else {
                                        if (inCurrentDay) {
                                            rValue = icons.get(BandIconType.HEADER_BAND);
                                        } else {
                                            // Outside the current day with no special status, 0 is
                                            // returned, so callers must treat 0 as no icon.
                                            rValue = 0;
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        }

        return rValue;
    }

    /**
     * kY is both the starting value and Pottier's value, so a null band and a Pottier band get the
     * same string.
     */
    public static int getBandNameResId(final JBand band) {
        int rValue = R.string.kY;
        if (band != null) {
            if (band.getBandType() == BandManager.BandType.Armstrong) {
                rValue = R.string.kX;
            } else if (band.getBandType() == BandManager.BandType.Pottier) {
                rValue = R.string.kY;
            } else if (band.getBandType() == BandManager.BandType.Pele) {
                rValue = R.string.kW;
            } else if (band.getBandType() == BandManager.BandType.Thorpe) {
                rValue = R.string.le;
            } else if (band.getBandType() == BandManager.BandType.Deion) {
                rValue = R.string.ld;
            } else if (band.getBandType() == BandManager.BandType.Spitz) {
                rValue = R.string.lb;
            } else {
                // Sky, Phelps, Android_wear and any other type not tested above share this string.
                rValue = R.string.lc;
            }
        }

        return rValue;
    }


    /**
     * Groups of markers selected by array position, with index 0 empty; BAND_RESTARTED appears in
     * two groups, so one marker can match more than one index.
     */
    public static final ABDefs.ABMarker[][] MARKER_GROUPS = {
        // NONE
        {},
        // BUTTON
        {
            ABDefs.ABMarker.SINGLE_BUTTON_PRESS,
            ABDefs.ABMarker.DOUBLE_BUTTON_PRESS
        },
        {
            ABDefs.ABMarker.USB_PLUGGED,
            ABDefs.ABMarker.USB_UNPLUGGED,
            ABDefs.ABMarker.BATTERY_CHARGE_COMPLETE,
            ABDefs.ABMarker.BAND_RESTARTED
        },
        // WORKOUT
        {
            ABDefs.ABMarker.TIMED_RECORDING_START,
            ABDefs.ABMarker.TIMED_RECORDING_STOP,
            ABDefs.ABMarker.TIMED_RECORDING_AUTO_STOP
        },
        // SLEEP
        {
            ABDefs.ABMarker.SLEEP_MODE_START,
            ABDefs.ABMarker.SLEEP_MODE_STOP,
            ABDefs.ABMarker.SMART_ALARM_TRIGGER,
            ABDefs.ABMarker.SLEEP_MODE_AUTO_STOP,
            ABDefs.ABMarker.SNOOZE_ALARM_TRIGGER,
            ABDefs.ABMarker.FULLPOWER_NAP_MODE_START,
            ABDefs.ABMarker.FULLPOWER_NAP_MODE_STOP,
            ABDefs.ABMarker.FULLPOWER_NAP_ALARM_TRIGGER,
            ABDefs.ABMarker.FULLPOWER_NAP_MODE_AUTO_STOP
        },
        {
            ABDefs.ABMarker.GET_ACTIVE_ALERT
        },
        // Calibration
        {
            ABDefs.ABMarker.CALIBRATION_UPDATED,
            ABDefs.ABMarker.BAND_RESTARTED
        }
    };
}

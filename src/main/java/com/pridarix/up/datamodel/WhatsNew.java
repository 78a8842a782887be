/*
 * Holds the app configuration returned by the server: the raw JSON plus objects parsed from its
 * features, configuration, abtest_sides, tos, oobe_first_screen_slider and overlay sections. save
 * stamps the installed app's versionCode into the JSON and persists it as a string in shared
 * preferences. getWhatsNew hands out one cached instance and rebuilds it from that string when
 * none is cached. getFirmware reads per-band-type firmware entries from the same JSON and keeps
 * the last one found for each type in a static map.
 */
package com.pridarix.up.datamodel;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.bands.BandManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsNew {

    public static final String TAG = WhatsNew.class.getSimpleName();

    public static class ABTestOobeWelcomeSlide {
        public String title;
        public String text;
        public String page_name;
    }


    /**
     * Process-wide cache, set by save after a successful commit and by getWhatsNew after it parses
     * the stored JSON.
     */
    private static WhatsNew _instance;
    /**
     * This raw JSON is what save persists and what appUpgradeAvailable and getFirmware read, so
     * changes made only to the parsed objects are not saved.
     */
    private JSONObject mJsonObject = new JSONObject();

    /**API responses*/
    public Configuration configuration = new Configuration();
    private Features mFeatures = new Features();
    public ABTestSides abtest_sides = new ABTestSides();
    public TermsOfService tos = new TermsOfService();
    public UpArrayList<ABTestOobeWelcomeSlide> oobe_first_screen_slider = new UpArrayList<ABTestOobeWelcomeSlide>();
    public AppOverlayMessage appOverlayMessage = null;

    /**
     * Static, so an entry found once outlives the instance that parsed it. It is returned for its
     * band type until a newer non-null parse replaces it.
     */
    private final static Map<BandManager.BandType, Firmware> FIRMWARE_MAP = new HashMap<BandManager.BandType, Firmware>();

    public WhatsNew(){}

    public WhatsNew(JSONObject jsonObject) {
        final ObjectMapper mapper = new ObjectMapper();

        mJsonObject = jsonObject;
        mFeatures = new Features(mJsonObject.optJSONObject("features"));
        configuration = new Configuration(mJsonObject.optJSONObject("configuration"));
        abtest_sides = new ABTestSides(mJsonObject.optJSONObject("abtest_sides"));
        if(abtest_sides == null){
            abtest_sides = new ABTestSides();
        }
        tos= new TermsOfService(mJsonObject.optJSONObject("tos"));
        if(tos == null){
            tos =new TermsOfService();
        }
        JSONObject sideJsonObject = mJsonObject.optJSONObject("oobe_first_screen_slider");
        if(sideJsonObject!=null){
            try {
                TypeReference<UpArrayList<ABTestOobeWelcomeSlide>>
                        typeRef =
                        new TypeReference<UpArrayList<ABTestOobeWelcomeSlide>>() {
                        };
                // The section is read as a JSON object and mapped to an UpArrayList; if mapping
                // fails, the empty default list is kept.
                oobe_first_screen_slider = mapper.readValue(sideJsonObject.toString(),typeRef);
            } catch (IOException e) {
                e.printStackTrace();
            }
            JBLog.debug(TAG, "Sides count : " + oobe_first_screen_slider.size);
        }
        
        appOverlayMessage = new AppOverlayMessage(mJsonObject.optJSONObject("overlay"));
    }

    public boolean save() throws JSONException {
        try {
            PackageInfo info =
                    ArmstrongApplication.getInstance().getPackageManager()
                                        .getPackageInfo(
                                                ArmstrongApplication.getInstance().getPackageName(),
                                                0);
            // Stores the installed version alongside the server data so that appUpgradeAvailable
            // can compare against it later; -1 is written when the package lookup fails.
            mJsonObject.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            mJsonObject.put("versionCode", -1);
            e.printStackTrace();
        }

        SharedPreferences.Editor prefsEdit =
                ArmstrongApplication.getInstance().getPreferences().edit();
        prefsEdit.putString("up_configuration", mJsonObject.toString());
        BandManager bandMgr = BandManager.getInstance();
        // The features URL is copied into the current user's preferences only while a current band
        // exists.
        if(bandMgr.getCurrentBand() != null) {
            UserPreference userPrefs = UserPreference.fetchUserPreference();
            userPrefs.latest_app_features_url = configuration.getHelp_LearnMoreUrl();
            userPrefs.save();
        }

        // The cache is replaced only when the preferences commit succeeds, although the method
        // returns true either way.
        if(prefsEdit.commit()) {
        	_instance = this;
        }
        
        return true;
    }

    public synchronized void deleteFirmwares() {
        try {
            // With "firmwares" set to NULL, getFirmware parses no entry and returns only what
            // FIRMWARE_MAP already holds; save then persists the change and refreshes the cache.
            mJsonObject.putOpt("firmwares", JSONObject.NULL);
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @SuppressLint("CommitPrefEdits")
    public static void delete() {
    	// Removes only the stored string; an instance already held in _instance is still returned
    	// by getWhatsNew.
    	SharedPreferences.Editor prefsEdit = ArmstrongApplication.getInstance().getPreferences().edit();
    	prefsEdit.remove("up_configuration");
    	prefsEdit.commit();
    }

    public static WhatsNew getWhatsNew() {
    	if(_instance != null) {
    		return _instance;
    	} else {
	        SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
	        String cfgStr = prefs.getString("up_configuration", null);
	        if (cfgStr != null) {
	            try {
	            	_instance = new WhatsNew(new JSONObject(cfgStr));
	            } catch (JSONException e) {
	                JBLog.error(TAG, "Error parsing what's new request!", e);
	            }
	        }
	        
	        // When the JSON is missing or cannot be parsed, a fresh empty instance is returned
	        // without being cached, so the next call reads preferences again.
	        if (_instance == null) return new WhatsNew();
	        return _instance;
    	}
    }

    public boolean appUpgradeAvailable() {
        try {
            PackageInfo info =
                    ArmstrongApplication.getInstance().getPackageManager()
                                        .getPackageInfo(
                                                ArmstrongApplication.getInstance().getPackageName(),
                                                0);
            //"versionCode" key is appended by us, not returned by the server. 
            int upstreamVersion = mJsonObject.optInt("versionCode", -1);
            // -1 means versionCode was never stored or save could not read the package; either
            // way, no upgrade is reported.
            if (upstreamVersion == -1) {
                return false;
            }
            int v = info.versionCode;
            // Returns true only when the stored code equals the installed one and the "system"
            // feature is not enabled.
            if (upstreamVersion == v && !mFeatures.isEnabled("system")) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Features getFeatures() {
        return mFeatures;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public synchronized Firmware getFirmware(BandManager.BandType band_type) {
        Firmware firmware = null;
        JSONObject firmwares = mJsonObject.optJSONObject("firmwares");
        if (firmwares != null) {
            // Each band type reads the entry stored under its lowercase name; a type not listed
            // leaves firmware null.
            switch (band_type) {
                case Sky:
                    firmware = Firmware.fromJson(firmwares.optJSONObject("sky"));
                    break;
                case Thorpe:
                    firmware = Firmware.fromJson(firmwares.optJSONObject("thorpe"));
                    break;
                case Deion:
                    firmware = Firmware.fromJson(firmwares.optJSONObject("deion"));
                    break;
                case Spitz:
                    firmware = Firmware.fromJson(firmwares.optJSONObject("spitz"));
                    break;
                case Phelps:
                    firmware = Firmware.fromJson(firmwares.optJSONObject("phelps"));
                    break;
                case Pele:
                    firmware = Firmware.fromJson(firmwares.optJSONObject("pele"));
                    break;
                default:
                    break;
            }
        }
        // A null parse keeps any earlier cached entry, so the map lookup below may return firmware
        // found by an earlier call.
        if (firmware != null) {
            FIRMWARE_MAP.put(band_type, firmware);
        }

        return FIRMWARE_MAP.get(band_type);
    }
}

/*
 * Holds three image URLs, persisting them as a JSON string under the "asset_configuration"
 * preference key and caching the last saved or loaded instance in a static field. save writes and
 * caches, getImageResource reads the cache or the preference, and delete clears both, so readers
 * see a save without parsing it again.
 */
package com.pridarix.up.datamodel;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;

import java.io.IOException;

public class ImageResource
{
    public static final String TAG = ImageResource.class.getSimpleName();
    private static ImageResource _instance = null;

    public String hero_image;
    public String modes_image;
    public String troubleshoot_image;

    public boolean save() throws IOException
    {
        SharedPreferences.Editor prefEditor = ArmstrongApplication.getInstance().getPreferences().edit();

        ObjectMapper mapper = new ObjectMapper();
        prefEditor.putString("asset_configuration", mapper.writeValueAsString(this));

        // Only a successful commit replaces the cache, but the method returns true either way.
        // Serialization errors reach the caller as IOException.
        if (prefEditor.commit())
        {
            _instance = this;
        }

        return true;
    }

    @SuppressLint("CommitPrefEdits")
    public static void delete()
    {
        SharedPreferences.Editor prefEditor = ArmstrongApplication.getInstance().getPreferences().edit();
        prefEditor.remove("asset_configuration");
        prefEditor.commit();

        // With the cache cleared, the next getImageResource goes back to the preference, which is
        // now removed.
        _instance = null;
    }

    public static ImageResource getImageResource()
    {
        if (_instance != null)
        {
            return _instance;
        }
        else
        {
            SharedPreferences prefEditor = ArmstrongApplication.getInstance().getPreferences();

            String json = prefEditor.getString("asset_configuration", null);

            if (json != null)
            {
                ObjectMapper jsonMapper = new ObjectMapper();

                try
                {
                    _instance = jsonMapper.readValue(json, ImageResource.class);
                }
                catch (IOException exception)
                {
                    JBLog.error(TAG, "Error parsing ImageResource request!", exception);
                }
            }
        }
        // When nothing is stored or parsing failed, a new empty instance is returned but not
        // cached, so each later call reads the preference again.
        return (_instance != null) ? _instance : new ImageResource();
    }

    public String getHero_image()
    {
        return hero_image;
    }

    public String getModes_image()
    {
        return modes_image;
    }

    public String getTroubleshoot_image()
    {
        return troubleshoot_image;
    }

}

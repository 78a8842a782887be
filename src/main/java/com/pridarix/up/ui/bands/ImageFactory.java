/*
 * Registry that maps each ImageType to one shared provider instance. The map is filled with twelve
 * entries in the static initializer when the class loads, and getProvider only reads it
 * afterwards.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.framework.utils.JBLog;

import java.util.HashMap;

public class ImageFactory {

    private static final String TAG = ImageFactory.class.getSimpleName();

    private static HashMap<ImageType, ImageProvider> providers = new HashMap<ImageType, ImageProvider>();

    static {
        providers.put(ImageType.ARMSTRONG_ON_WRIST, new ArmstrongWristImageProvider());
        providers.put(ImageType.ARMSTRONG_CAPPED, new ArmstrongCappedImageProvider());
        providers.put(ImageType.ARMSTRONG_NO_CAP, new ArmstrongNoCapImageProvider());
        providers.put(ImageType.ARMSTRONG_PLUG_IN, new ArmstrongPlugInImageProvider());
        providers.put(ImageType.POTTIER_CHARGING_VERTICAL, new PottierChargingVerticalImageProvider());
        providers.put(ImageType.POTTIER_FLAT_CAPPED, new PottierFlatCappedImageProvider());
        providers.put(ImageType.POTTIER_FLAT, new PottierFlatImageProvider());
        providers.put(ImageType.POTTIER_WITH_PHONE, new PottierWithPhoneImageProvider());
        providers.put(ImageType.PELE_HERO, new PeleHeroImageProvider());
        providers.put(ImageType.POTTIER_ON_WRIST, new PottierWristImageProvider());
        providers.put(ImageType.THORPE_HERO, new ThorpeHeroImageProvider());
        providers.put(ImageType.SPITZ_HERO, new SpitzHeroImageProvider());

        // Logs the number of registered providers once, at class load.
        JBLog.debug(TAG, "There are " +providers.size() + " image providers registered for UP classic");
    }

    /**
     * Returns null for any type that was not registered in the static block.
     */
    public static ImageProvider getProvider(ImageType type) {
        return providers.get(type);
    }
}

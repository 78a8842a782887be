/*
 * Holds process-wide modem settings in a lazily created singleton. The constructor fixes the
 * timeouts and buffer defaults. init then loads the saved path, speed and volume from
 * ModemSettingsStore, and reset clears status and maxMode. A fresh instance therefore reports
 * MODE_2_ARY_FSK_1470 from getEffectiveMode until both setStatus and setMaxMode are called.
 * setMode accepts only codes 0 to 4, and getEffectiveMode and getModeBelow do arithmetic on those
 * codes.
 */
package com.telnonex.modem;

import com.telnonex.support.Logger;

public class ModemSettings
{
    private static ModemSettings instance;
    private static final Logger LOG = Logger.forClass(ModemSettings.class);

    public ModemTypes.ModemMode mode;
    int bufferCount;
    int bufferSize;
    private boolean enabled;
    private Revision status = Revision.UNDEF;
    private ModemTypes.ModemMode maxMode;
    private boolean active;
    private int level;
    private int index = -1;
    final double baseTimeout;
    public final double txTimeout;
    public final double rxTimeout;

    /**
     * Created on the first call and reused after that.
     */
    public static ModemSettings getInstance()
    {
        if (instance == null)
        {
            instance = new ModemSettings();
        }
        return instance;
    }

    public void reset()
    {
        this.status = Revision.UNDEF;
        this.maxMode = ModemTypes.ModemMode.MODE_UNKNOWN;
    }

    public void setStatus(Revision status)
    {
        this.status = status;
    }

    public void setMaxMode(ModemTypes.ModemMode mode)
    {
        this.maxMode = mode;
    }

    /**
     * Falls back to MODE_2_ARY_FSK_1470 unless both status and maxMode are set; otherwise it takes
     * the lower code, e.g. mode 4 with maxMode 2 gives MODE_2_ARY_FSK_4410.
     */
    public ModemTypes.ModemMode getEffectiveMode()
    {
        ModemTypes.ModemMode trusted = ModemTypes.ModemMode.MODE_2_ARY_FSK_1470;
        if ((this.status != Revision.UNDEF) && (this.maxMode != ModemTypes.ModemMode.MODE_UNKNOWN))
        {
            trusted = ModemTypes.ModemMode.fromCode(Math.min(this.mode.getCode(), this.maxMode.getCode()));
        }
        return trusted;
    }

    public ModemTypes.ModemMode getDefaultMode()
    {
        return ModemTypes.ModemMode.MODE_2_ARY_FSK_7350;
    }

    public boolean isActive()
    {
        return this.active;
    }

    /**
     * Steps one code down within 0 to 4, e.g. mode 3 gives MODE_2_ARY_FSK_4410; mode 0, or any
     * code outside that range, gives MODE_UNKNOWN.
     */
    public ModemTypes.ModemMode getModeBelow()
    {
        ModemTypes.ModemMode modemMode = ModemTypes.ModemMode.MODE_UNKNOWN;
        int code = this.mode.getCode() - 1;
        if ((code >= 0) && (code <= 4))
        {
            modemMode = ModemTypes.ModemMode.fromCode(code);
        }
        return modemMode;
    }

    /**
     * Codes outside 0 to 4, such as the 4-ary, OOK and unknown modes, are ignored and the current
     * mode is kept.
     */
    public void setMode(ModemTypes.ModemMode mode)
    {
        int code = mode.getCode();
        if ((code >= 0) && (code <= 4))
        {
            this.mode = mode;
        }
    }

    public ModemTypes.ModemMode getSavedSpeed()
    {
        return ModemSettingsStore.getSpeed();
    }

    public void start()
    {
        this.active = true;
        ModemSettingsStore.setSpeed(this.mode);
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Any index below 2, negatives included, is mapped through pathFromCode; 2 and above leave the
     * index unchanged.
     */
    public void setIndex(int index)
    {
        if (index < 2)
        {
            this.index = ModemSettingsStore.pathFromCode(index);
        }
    }

    public void enable()
    {
        this.enabled = true;
        ModemSettingsStore.savePath(this.index);
    }

    public int getIndexCount()
    {
        return 2;
    }

    int getIndex()
    {
        return this.index;
    }

    /**
     * Reverses setIndex by finding which of the two codes maps to the current index, returning 0
     * when none does.
     */
    public int findIndex()
    {
        int idx = 0;
        for (int i = 0; i < 2; i++)
        {
            if (this.index == ModemSettingsStore.pathFromCode(i))
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return this.level;
    }

    public int getDefaultLevel()
    {
        return ModemSettingsStore.getDefaultVolume();
    }

    public int getMaxLevel()
    {
        return ModemSettingsStore.getMaxVolume();
    }

    /**
     * Starts from MODE_2_ARY_FSK_1470 and the default volume. When the store loads, the saved
     * path, speed and volume replace these, and the settings count as active and enabled, which
     * also switches bufferSize to the mode's size.
     */
    private void init()
    {
        this.mode = ModemTypes.ModemMode.MODE_2_ARY_FSK_1470;
        if (ModemSettingsStore.loadSettings())
        {
            this.index = ModemSettingsStore.pathFromCode(ModemSettingsStore.getPath());
            this.mode = ModemSettingsStore.getSpeed();
            this.level = ModemSettingsStore.getVolumeLevel();
            this.active = true;
            this.enabled = true;
        }
        else
        {
            this.level = getDefaultLevel();
        }
        this.bufferCount = 32;
        this.bufferSize = 8192;
        if (this.active)
        {
            this.bufferSize = bufferSizeFor(this.mode);
        }
    }

    /**
     * Compares by identity, which works because ModemMode instances exist only as its constants.
     * The 4-ary, OOK and unknown modes all fall to 8192.
     */
    int bufferSizeFor(ModemTypes.ModemMode mode)
    {
        int size;
		if (mode == ModemTypes.ModemMode.MODE_2_ARY_FSK_7350)
        {
            size = 1024;
        }
        else if (mode == ModemTypes.ModemMode.MODE_2_ARY_FSK_6300)
        {
            size = 2048;
        }
        else if (mode == ModemTypes.ModemMode.MODE_2_ARY_FSK_4410)
        {
            size = 2048;
        }
        else if (mode == ModemTypes.ModemMode.MODE_2_ARY_FSK_2940)
        {
            size = 1024;
        }
        else if (mode == ModemTypes.ModemMode.MODE_2_ARY_FSK_1470)
        {
            size = 4096;
        }
        else
        {
            size = 8192;
        }
        return size;
    }

    private ModemSettings()
    {
        this.baseTimeout = 3.0;
        this.txTimeout = 3.0;
        this.rxTimeout = 4.0;
        this.bufferCount = 32;
        this.bufferSize = 8192;
        init();
        reset();
    }
}

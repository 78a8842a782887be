/*
 * Keeps one two-way name table per enum type, and every table is built when EnumCodes is
 * initialized. Each EnumCodec subclass registers its fixed names in registerAll. The base
 * constructor then gives every constant a single code and fills a lookup map with several
 * spellings. codeOf returns that code for a constant.
 */
package galmerio;

import com.telnonex.support.Logger;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnumCodes
{
    private static final Logger logger = Logger.forClass(EnumCodes.class);
    
    public static int schemaVersion = 1;
    
    /**
     * These are built in declaration order during class initialization. The two WearPosition
     * codecs give the same constant different codes: REMOTE is "station" in one and "remote" in
     * the other.
     */
    static final EnumCodec stationKindCodec = new StationKindCodec(WearPosition.class);
    static final EnumCodec remoteKindCodec = new RemoteKindCodec(WearPosition.class);
    static final EnumCodec pendingCodec = new PendingCodec(RecordingState.class);
    static final EnumCodec auxCodec = new AuxCodec(RecordingMode.class);
    static final EnumCodec calibrationCodec = new CalibrationCodec(CalibrationMode.class);
    static final EnumCodec linkCodec = new LinkTypeCodec(ConnectionType.class);
    static final EnumCodec syncCodec = new SyncProtoCodec(SyncProtocol.class);
    static final EnumCodec hardwareCodec = new HardwareCodec(GeneratorType.class);
    static final EnumCodec modeCodec = new MonitorModeCodec(SlotType.class);
    static final EnumCodec activityCodec = new ActivityTypeCodec(ActivityType.class);
    static final EnumCodec reservedCodec = new ReservedCodec(SleepState.class);
    static final EnumCodec legacyCodec = new LegacyCodec(SensorType.class);
    static final EnumCodec mattressCodec = new FoundationCodec(WearLocation.class);
    
    /**
     * nameToValue accepts several spellings per constant, while valueToName holds exactly one code
     * per constant.
     */
    abstract static class EnumCodec
    {
        private final EnumMap valueToName;
        private final HashMap nameToValue;
        private final Class enumClass;
        
        /**
         * registerAll runs from here, before any subclass constructor body or field initializer,
         * so it may only call register. Registered names are then copied into valueToName; when
         * two names share a constant, the one met last in HashMap order becomes its code. Each
         * constant also gets its exact and lower-case enum name as lookup names, but only where
         * those names are free. Example for EMU_LOCAL in HardwareCodec: the code is "EmuLocal",
         * and it can be looked up as "EmuLocal", "EMU_LOCAL" or "emu_local".
         */
        EnumCodec(Class clazz)
        {
            this.nameToValue = new HashMap();
            this.enumClass = clazz;
            this.valueToName = new EnumMap(clazz);
            this.registerAll();
            
            Iterator i = this.nameToValue.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                this.valueToName.put((Enum) entry.getValue(), entry.getKey());
            }
            
            Enum aenum[] = (Enum[]) this.enumClass.getEnumConstants();
            int j = aenum.length;
            for (int k = 0; k < j; k++)
            {
                Enum constant = aenum[k];
                // Only constants with no registered name get a derived code. That code goes into
                // nameToValue without checking whether the name is already taken.
                if (!this.valueToName.containsKey(constant))
                {
                    String s = this.toCodeName(constant);
                    this.valueToName.put(constant, s);
                    this.nameToValue.put(s, constant);
                }
                if (!this.nameToValue.containsKey(constant.name()))
                {
                    this.nameToValue.put(constant.name(), constant);
                }
                if (!this.nameToValue.containsKey(constant.name().toLowerCase()))
                {
                    this.nameToValue.put(constant.name().toLowerCase(), constant);
                }
            }
            
        }
        
        /**
         * Lower-cases the name and turns underscores into hyphens, so NO_CAL would give "no-cal".
         * A constant named UNDEFINED gives "un?".
         */
        private String toCodeName(Enum constant)
        {
            String s = constant.name().toLowerCase().replaceAll("_", "-");
            if ("undefined".equals(s))
            {
                s = "un?";
            }
            return s;
        }
        
        abstract void registerAll();
        
        /**
         * Calling this again with the same name replaces the constant stored for it.
         */
        void register(String s, Enum constant)
        {
            nameToValue.put(s, constant);
        }
        
        /**
         * After construction, every constant of the codec's enum has a code; a null or a constant
         * of another enum gives null.
         */
        public String codeOf(Enum constant)
        {
            return (String) valueToName.get(constant);
        }
        
    }
    
}

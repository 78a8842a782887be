/*
 * Maps each calibration mode to a fixed integer code and back; fromCode scans a lazily filled
 * array of all constants.
 */
package galmerio;

public enum CalibrationMode
	{
	UNDEFINED(0), NO_CAL(1),
	DEFAULT_CAL(2), ADJUSTED_CAL(3);
	
	private final int code;
	private static CalibrationMode[] valuesCache = null;
	
	private CalibrationMode(int code)
		{
		this.code = code;
		}
	
	public int getCode()
		{
		return this.code;
		}
	
	public static CalibrationMode fromCode(int code)
		{
		CalibrationMode result = null;
		if (valuesCache == null)
			{
			valuesCache = CalibrationMode.values();
			}
		// Codes are unique, so at most one constant matches; an unknown code returns null.
		for (int i = 0; i < valuesCache.length; ++i)
			{
			if (valuesCache[i].getCode() == code)
				{
				result = valuesCache[i];
				}
			}
		return result;
		}
	}

/*
 * Codes the CalibrationMode constants as "uncal", "default" and "adjusted"; any other constant
 * gets EnumCodec's derived code.
 */
package galmerio;

final class CalibrationCodec extends EnumCodes.EnumCodec
{
    CalibrationCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("uncal", CalibrationMode.NO_CAL);
        this.register("default", CalibrationMode.DEFAULT_CAL);
        this.register("adjusted", CalibrationMode.ADJUSTED_CAL);
    }
}

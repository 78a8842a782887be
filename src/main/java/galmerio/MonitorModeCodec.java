/*
 * Codes the SlotType constants MONITOR, RECORDING, SLEEP and HEART_RATE as "mon", "ten", "sle" and
 * "heart".
 */
package galmerio;

final class MonitorModeCodec extends EnumCodes.EnumCodec
{
    MonitorModeCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("mon", SlotType.MONITOR);
        this.register("ten", SlotType.RECORDING);
        this.register("sle", SlotType.SLEEP);
        this.register("heart", SlotType.HEART_RATE);
    }
}

/*
 * Codes GeneratorType constants with mixed-case names such as "Foundation" for
 * FOUNDATION_MATTRESS. The base constructor still adds each constant's enum name and its
 * lower-case form for lookup.
 */
package galmerio;

final class HardwareCodec extends EnumCodes.EnumCodec
{
    HardwareCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("MXAE", GeneratorType.MXAE);
        this.register("BLE", GeneratorType.BLE);
        this.register("EmuLocal", GeneratorType.EMU_LOCAL);
        this.register("EmuM7", GeneratorType.EMU_M7);
        this.register("Server", GeneratorType.SERVER);
        this.register("RemotePIR", GeneratorType.REMOTE_PIR);
        this.register("Watch", GeneratorType.WATCH);
        this.register("Foundation", GeneratorType.FOUNDATION_MATTRESS);
    }
}

/*
 * Codes ConnectionType.BLE as "BLE"; the other constants get derived codes.
 */
package galmerio;

final class LinkTypeCodec extends EnumCodes.EnumCodec
{
    LinkTypeCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("BLE", ConnectionType.BLE);
    }
}

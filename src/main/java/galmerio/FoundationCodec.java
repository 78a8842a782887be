/*
 * Codes FOUNDATION_MATTRESS as "fmattress"; the other constants get derived codes.
 */
package galmerio;

final class FoundationCodec extends EnumCodes.EnumCodec
{
    FoundationCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("fmattress", WearLocation.FOUNDATION_MATTRESS);
    }
}

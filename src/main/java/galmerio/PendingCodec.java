/*
 * Registers no names, so every constant gets the code that EnumCodec derives.
 */
package galmerio;

final class PendingCodec extends EnumCodes.EnumCodec
{
    PendingCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
    }
}

/*
 * Registers no names, so every constant gets the code that EnumCodec derives.
 */
package galmerio;

final class LegacyCodec extends EnumCodes.EnumCodec
{
    LegacyCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
    }
}

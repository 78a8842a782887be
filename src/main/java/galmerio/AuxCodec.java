/*
 * Registers no names, so every constant gets the code that EnumCodec derives.
 */
package galmerio;

final class AuxCodec extends EnumCodes.EnumCodec
{
    AuxCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
    }
}

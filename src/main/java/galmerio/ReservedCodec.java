/*
 * Registers no names, so every constant gets the code that EnumCodec derives.
 */
package galmerio;

final class ReservedCodec extends EnumCodes.EnumCodec
{
    ReservedCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
    }
}

/*
 * Codes ActivityType WALKING as "walk" and RUNNING as "run"; EnumCodec derives the codes for the
 * rest.
 */
package galmerio;

final class ActivityTypeCodec extends EnumCodes.EnumCodec
{
    ActivityTypeCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("walk", ActivityType.WALKING);
        this.register("run", ActivityType.RUNNING);
    }
}

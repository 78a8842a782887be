/*
 * Codes WearPosition UNSUPPORTED as "un?" and REMOTE as "remote", where StationKindCodec uses
 * "station".
 */
package galmerio;

final class RemoteKindCodec extends EnumCodes.EnumCodec
{
    RemoteKindCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("un?", WearPosition.UNSUPPORTED);
        this.register("remote", WearPosition.REMOTE);
    }
}

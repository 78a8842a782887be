/*
 * Codes WearPosition UNSUPPORTED as "un?" and REMOTE as "station", where RemoteKindCodec uses
 * "remote".
 */
package galmerio;

final class StationKindCodec extends EnumCodes.EnumCodec
{
    StationKindCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("un?", WearPosition.UNSUPPORTED);
        this.register("station", WearPosition.REMOTE);
    }
}

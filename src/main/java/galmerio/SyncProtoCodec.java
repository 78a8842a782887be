/*
 * Codes the three SyncProtocol constants as "2010", "down-act" and "direct-2014"; other constants
 * get derived codes.
 */
package galmerio;

final class SyncProtoCodec extends EnumCodes.EnumCodec
{
    SyncProtoCodec(Class clazz)
    {
        super(clazz);
    }

    @Override
    void registerAll()
    {
        this.register("2010", SyncProtocol.MSP_2010);
        this.register("down-act", SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE);
        this.register("direct-2014", SyncProtocol.DIRECT_BURN_2014);
    }
}

/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): not the library; no registry serves it.
 * A message with a media payload and a thumbnail.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public byte[] thumbData;
    public IMediaObject mediaObject;
}

/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): not the library; no registry serves it.
 * The payload of a WXMediaMessage.
 */
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}

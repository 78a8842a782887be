/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): not the library; no registry serves it.
 * Base of the requests sent to WeChat.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}

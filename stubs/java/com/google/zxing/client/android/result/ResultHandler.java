/*
 * Stand-in for the ZXing Barcode Scanner client code (com.google.zxing.client.android): not the library; no registry serves it.
 * Holds the parsed form of a scan result.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class ResultHandler {

    private final ParsedResult result;

    ResultHandler(ParsedResult result) {
        this.result = result;
    }

    public final ParsedResult getResult() {
        return result;
    }

    public final ParsedResultType getType() {
        return result.getType();
    }
}

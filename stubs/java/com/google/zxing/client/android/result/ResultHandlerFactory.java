/*
 * Stand-in for the ZXing Barcode Scanner client code (com.google.zxing.client.android): not the library; no registry serves it.
 * Parses a raw scan result with ZXing core's ResultParser (the activity would serve the handler's actions, which
 * the app does not use).
 */
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        return new ResultHandler(ResultParser.parseResult(rawResult));
    }
}

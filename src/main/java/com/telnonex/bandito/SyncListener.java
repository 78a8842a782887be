/*
 * Callbacks through which BandSyncManager reports progress, session events, band details, start,
 * finish and each run's final result.
 */
package com.telnonex.bandito;

import com.telnonex.synchromesh.ResultCode;

import galmerio.TimeSpan;

interface SyncListener
{
    public void onProgress( float progress );
    public void onStateChange( int state );
    public void onRecordInfo( SyncDeviceInfo info );
    public void onComplete( ResultCode result );
    public void onCompleteWithDetails( ResultCode result, TimeSpan details );
    public void onStart();
    public void onFinish();
}

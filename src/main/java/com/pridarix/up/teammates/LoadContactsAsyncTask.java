/*
 * Loads the device contacts on a background thread and reports loading progress. Unless the task
 * is quiet, that progress appears in a non-cancelable horizontal dialog scaled 0 to 100. When the
 * contacts yield email-hash JSON, it enqueues an upload request whose result goes to the handler
 * passed in. After loading, it dismisses the dialog and passes the contact map to the
 * OnPostExecuteListener, if one is set.
 */
package com.pridarix.up.teammates;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.jbasynctask.TaskHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadContactsAsyncTask extends AsyncTask<Void, Integer, Void> implements NewTeamMatesActivity.ProgressListener
{
    private static final String TAG = "LoadContactsAsyncTask";
    private final Context context;
    /**
     * Stays null in quiet mode, which is why onPostExecute checks it before dismissing.
     */
    ProgressDialog progressDialog = null;
    private final TaskHandler<String> handler;
    HashMap<String, ArrayList<AddressBookContact>> contactsMap;
    private final OnPostExecuteListener listener;
    /**
     * When true, no dialog is created and progress updates are ignored.
     */
    boolean quiet = false;
    
    public interface OnPostExecuteListener {
        void onContactsLoaded(HashMap<String, ArrayList<AddressBookContact>> contactsMap);
    }
    
    public LoadContactsAsyncTask(Context context, TaskHandler<String> handler, OnPostExecuteListener listener)
    {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.quiet = false;
    }
    
    public LoadContactsAsyncTask(Context context, TaskHandler<String> handler, OnPostExecuteListener listener, boolean quiet)
    {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.quiet = quiet;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        
        if (!quiet) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is 100, so the values passed to onProgress are read as percentages.
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.gx));
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids)
    {

        // The task passes itself as the ProgressListener. loadTeammates reports progress through
        // onProgress, which publishes it to onProgressUpdate on the UI thread.
        contactsMap = TeammatesUtil.loadTeammates(context, this);
        
        // Make a web call to upload contacts to the server
        String json = TeammatesUtil.toEmailHashJson(contactsMap);
        // The upload is skipped when toEmailHashJson returns null. The upload result reaches
        // handler, not the OnPostExecuteListener.
        if (json != null) {
            FriendsRequest.UploadLocalContacts addressBook = new FriendsRequest.UploadLocalContacts(context, json);
            addressBook.setListener(handler);
            addressBook.enqueue();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (!quiet) {
            // This update is guarded by the same quiet flag that decides whether the dialog
            // exists.
            progressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Void none)
    {
        super.onPostExecute(none);
        
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            // The map from doInBackground is passed on as is, including when it is null.
            listener.onContactsLoaded(contactsMap);
        }
    }

    @Override
    public void onProgress(int progress)
    {
        JBLog.debug(TAG, "Progress %d", Integer.valueOf(progress));
        // May be called from the background thread. publishProgress hands the value over to the UI
        // thread.
        publishProgress(Integer.valueOf(progress));        
    }
}

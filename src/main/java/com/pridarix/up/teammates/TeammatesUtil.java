/*
 * Reads the device address book into AddressBookContact objects, one per email address, and saves
 * each one as it is built. loadTeammates picks the path by API level: on 18 and above it uses one
 * Contactables query, and below that it makes per-contact name and email queries. Both paths
 * report integer percent progress to an optional listener. Both return a map whose only key is
 * "emailhash", or null when the main query yields no cursor. toEmailHashJson reads that same key
 * and turns the list into a JSON object of hashes.
 */
package com.pridarix.up.teammates;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Contactables;

import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.teammates.NewTeamMatesActivity.ProgressListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeammatesUtil {

    /**
     * No selection is passed, so every contactable row (one per email or phone data row) is
     * returned, sorted by display name. The result is whatever the resolver returns, possibly
     * null.
     */
    private static Cursor queryContactables (Context context) {
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[] {
                Contactables._ID,
                Contactables.DISPLAY_NAME,
                Contactables.PHOTO_THUMBNAIL_URI,
                Contactables.MIMETYPE,
                Contactables.DATA,
                Contactables.DATA1,
                Contactables.CONTACT_ID
        };

        String[] selectionArgs = { "0" } ;

        cursor = cr.query(Contactables.CONTENT_URI,
                projection,
                null,
                null,
                Contactables.DISPLAY_NAME);

        return cursor;
    }

    public static HashMap<String, ArrayList<AddressBookContact>> loadTeammates (Context context, ProgressListener progressListener) {
        HashMap<String, ArrayList<AddressBookContact>> resultsHash = null;

        // Contactables exists only from API 18, so older devices use the per-contact queries.
        if (Build.VERSION.SDK_INT >= 18) {
            resultsHash = loadTeammatesFromContactables(context, progressListener);
        } else {
            resultsHash = loadTeammatesLegacy(context, progressListener);
        }

        return resultsHash;
    }

    /**
     * This path makes one main query plus two queries per contact (name, then emails), so its cost
     * grows with the number of contacts.
     */
    private static HashMap<String, ArrayList<AddressBookContact>> loadTeammatesLegacy(Context context, ProgressListener progressListener) {
        HashMap<String, ArrayList<AddressBookContact>> resultsHash = null;
        ArrayList<AddressBookContact> contacts = null;
        Cursor cursor = null;

        // ----- get contacts cursor
        Cursor mainCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (mainCursor != null) {
            contacts = new ArrayList<AddressBookContact>();

            // ----- loop through contacts
            while (mainCursor.moveToNext()) {
                String id = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.Contacts._ID));

                if (progressListener != null) {
                    // Progress uses the position before the row is processed, with integer
                    // division. Example: position 5 of 20 gives 25, and the last of 20 gives 95,
                    // so 100 is never reported here.
                    progressListener.onProgress(mainCursor.getPosition() * 100 / mainCursor.getCount());
                }

                if (id != null) {
                    // ----- get display name
                    String whereFirstName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
                    String[] whereFirstNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                    cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereFirstName, whereFirstNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                    String photo_uri = null;
                    String displayName = null;
                    photo_uri = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    // If there are several structured-name rows, the last one wins. If there are
                    // none, displayName stays null.
                    while (cursor.moveToNext()) {
                        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                    }

                    cursor.close();

                    // ----- get email addresses
                    cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Contactables.CONTACT_ID + " = " + id, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (email != null && email.length() > 0) {
                                AddressBookContact person = new AddressBookContact();
                                person.contact_id = id;
                                person.displayName = displayName;
                                person.email = email;
                                person.thumnail_photo_uri = photo_uri;
                                person.save();
                                contacts.add(person);
                            }
                        }
                        cursor.close();
                    }
                }
            }

            // ----- close cursor
            mainCursor.close();

            // ----- return contacts
            resultsHash = new HashMap<String, ArrayList<AddressBookContact>>();
            // Callers and toEmailHashJson read the list only through this single key.
            resultsHash.put("emailhash", contacts);
        }

        return resultsHash;
    }

    /**
     * This is a single pass over the Contactables rows. Rows whose mimetype is neither email nor
     * phone are skipped.
     */
    private static HashMap<String, ArrayList<AddressBookContact>> loadTeammatesFromContactables (Context context,
                                                                                                 ProgressListener progressListener) {

        HashMap<String, ArrayList<AddressBookContact>> resultsHash = null;
        ArrayList<AddressBookContact> contacts = null;
        Cursor cursor = null;

        cursor = queryContactables(context);

        if (cursor != null) {
            contacts = new ArrayList<AddressBookContact>();

            // ----- loop through contacts
            while (cursor.moveToNext()) {

                if (progressListener != null) {
                    progressListener.onProgress(cursor.getPosition() * 100 / cursor.getCount());
                }
                String in = cursor.getString(cursor.getColumnIndex(Contactables.MIMETYPE));
                String email = cursor.getString(cursor.getColumnIndex(Contactables.DATA1));
                String photo = cursor.getString(cursor.getColumnIndex(Contactables.PHOTO_THUMBNAIL_URI));
                String phone = null;

                // The mimetype decides what DATA1 holds. Email rows keep it as the email, phone
                // rows move it to phone and clear email, and other kinds clear both.
                if (in.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    phone = null;
                } else if (in.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    phone = cursor.getString(cursor.getColumnIndex(Contactables.DATA1));
                    email = null;
                } else {
                    phone = null;
                    email = null;
                }

                // only rows carrying an email address become contacts
                if (email != null) {

                    // The id and name are read only for kept rows. Rows of the same contact share
                    // its id, so one contact can produce several entries.
                    String id = cursor.getString(cursor.getColumnIndex(Contactables.CONTACT_ID));
                    String displayName = cursor.getString(cursor.getColumnIndex(Contactables.DISPLAY_NAME));

                    AddressBookContact person = new AddressBookContact();
                    person.contact_id = id;
                    person.displayName = displayName;
                    person.email = email;
                    person.phone = phone;
                    person.thumnail_photo_uri = photo;

                    // Each contact is saved before it is added to the list, so everything returned
                    // has already been saved.
                    person.save();
                    contacts.add(person);
                }
            }

            // ----- close cursor
            cursor.close();

            // ----- return contacts
            resultsHash = new HashMap<String, ArrayList<AddressBookContact>>();
            resultsHash.put("emailhash", contacts);
        }

        return resultsHash;
    }

    /**
     * Returns null when the map is null or has no "emailhash" list. Otherwise the output has the
     * form {"email":[...]}, with hashes in list order and null hashes skipped, so an empty list
     * gives {"email":[]}.
     */
    public static String toEmailHashJson (HashMap<String, ArrayList<AddressBookContact>> resultsHash) {

        String json = null;

        if (resultsHash != null) {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            ArrayList<AddressBookContact> contacts = resultsHash.get("emailhash");

            if (contacts != null) {

                for (AddressBookContact person : contacts) {
                    String emailhash = person.emailHash();
                    if (emailhash != null) {
                        jsonArray.put(emailhash);
                    }
                }

                // If put throws, the trace is printed and the object is still serialized, which
                // may leave out the email key.
                try {
                    jsonObject.put("email", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                json = jsonObject.toString();
            }

        }

        return json;
    }

}

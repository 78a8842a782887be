/*
 * Stores the current user's address-book contacts in the local "addressbook" SQLite table and
 * tracks when an invite was sent to each. Rows are keyed by the owning user's xid plus the email
 * address. save() and setInvited() write a row, getContacts and getContact read rows, and
 * deleteAll removes them. All of these share the static builder and the database handed out by
 * ArmstrongProvider. getContact and deleteAll read User.getCurrent().xid, so they depend on a
 * current user being set.
 */
package com.pridarix.up.datamodel.friends;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Table;
import com.pridarix.up.datamodel.User;

import java.util.List;

@DatabaseTable(name="addressbook")
public class AddressBookContact extends Table
{
    private static final String TAG = "AddressBookContact";
    /**
     * Shared table mapper that every read, write and delete in this class goes through.
     */
    public static final DatabaseTableBuilder<AddressBookContact> builder =
            new DatabaseTableBuilder<AddressBookContact>(AddressBookContact.class);

    @DatabaseField
    public String user_xid; // Who does this address book entry belong to?
    @DatabaseField
    public String contact_id;
    @DatabaseField
    public String displayName;
    @DatabaseField
    public String email;
    @DatabaseField
    public String phone;
    @DatabaseField
    public long inviteSentAt;
    @DatabaseField
    public String thumnail_photo_uri;
    //--------------------------------------------------
    // Members

    private String email_hash = null;
    /**
     * Returns null for a null or empty email, which also keeps hash() from reading the first
     * character of an empty string.
     */
    public String emailHash() {
        if (null != email && !email.isEmpty()) {
            if (null == email_hash) {
                // Computed on the first call only and then served from email_hash on later calls.
                email_hash = String.valueOf(hash(this.email));
            }
            return this.email_hash;
        }
        return null;
    }

    @Override
	public boolean save() {
    	final SQLiteDatabase db = ArmstrongProvider.getDatabase();
   
        // The row is stamped with the current user's xid when there is one, so saving a contact
        // puts it under that user.
        final User u = User.getCurrent();
        if (null != u) {
            this.user_xid = u.xid;
        }
        
        boolean success = false;
        // A row matches on user_xid and email, so one contact email per user is updated in place
        // instead of duplicated.
        final String whereClause = "user_xid = ? and email = ?";
         final String[] parameters = new String[] { this.user_xid, this.email };
        
        db.beginTransaction();
        try {
            // Update
            success = builder.update(db, this, whereClause, parameters);
            if (success) {
                db.setTransactionSuccessful();
            } else {
                // Insert
                 success = builder.insert(db, this);
                 if (success) {
                     db.setTransactionSuccessful();
                 }
            }
        } catch (SQLiteException e) {
            // A SQLite error is logged and reported as false, and the finally block ends the
            // transaction without committing it, so neither write is kept.
            JBLog.error(TAG, e.getMessage());
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
	}

    /**
     * Returns null for a null user id. Otherwise it returns every contact of that user, with no
     * row limit.
     */
    public static List<AddressBookContact> getContacts(String user_id) {
        if (null == user_id) {
        	return null;
        }
    
        final SQLiteDatabase db = ArmstrongProvider.getDatabase();

        final String whereClause = "user_xid = ?";
        final String[] parameters = new String[] {user_id};
        
        // SQLite sorts false before true, so contacts that have a display name come first, and
        // each group is then ordered by email.
        final String orderBy = "displayName is null, email";
        final String limit = null;
        
        List<AddressBookContact> rval = builder.queryAsList(db, 
                null, 
                whereClause, 
                parameters, 
                orderBy, 
                limit);
        
        return rval;
    }
    
    /**
     * Looks up the current user's contact by email with a limit of one row.
     */
    public static AddressBookContact getContact(String email) {
        final String user_xid = User.getCurrent().xid;
        final SQLiteDatabase db = ArmstrongProvider.getDatabase();
        
        AddressBookContact rval = null;
        final String orderBy = null;
 
        final String whereClause = "user_xid = ? and email = ?";
        final String[] parameters = new String[] { user_xid, email };
            
        final String limit = "1";
        List<AddressBookContact> contacts = builder.queryAsList(db, 
                null, 
                whereClause, 
                parameters, 
                orderBy, 
                limit);
                
        // Returns null unless exactly one row came back.
        if (null != contacts && 1 == contacts.size()) {
            rval = contacts.get(0);
        }
        
        return rval;
    }
    
    public boolean setInvited() {
        inviteSentAt = System.currentTimeMillis();
        return save();
    }
    
    /**
     * Returns true when no invite was ever sent (inviteSentAt is 0) or when more than 432000
     * seconds (five days) have passed. Elapsed milliseconds are divided by 1000 before the
     * comparison, so a gap of 432000999 ms gives 432000 seconds, which is not expired, while
     * 432001000 ms gives 432001 seconds, which is expired.
     */
    public boolean invitationExpired(long nowInMillis) {
        return 0 == inviteSentAt ||
            ((nowInMillis - inviteSentAt) / 1000L) > (5L * 24L * 60L *60L);
    }
    
	public static void deleteAll() {
        final SQLiteDatabase db =
        		ArmstrongProvider.getDatabase();   
        // Removes only the rows that belong to the current user.
        final String user_xid = User.getCurrent().xid;
        final String whereClause = "user_xid = ?";
        String[] whereArgs = new String[] {user_xid};
        builder.delete(db, whereClause, whereArgs);
    }

    /**
     * The caller must pass a non-empty string, because the first character is read before the
     * loop.
     */
    private Long hash(String s) {
        int len = s.length();
        // Each char is cut to its low byte, which is signed, so characters above 0x7F lose their
        // high bits.
        Long h = (long) ((byte) s.charAt(0) << 7);
        for (int i = 0; i < len; i++) {
            byte b = (byte)s.charAt(i);
            // The long arithmetic wraps on overflow. For "a": h starts at 97<<7 = 12416, then
            // 1000003*12416 = 12416037248, and XOR with 97 and 1 (97^1 = 96) gives 12416037344.
            h = (1000003 *h)^ b^len;
        }
        // A result of -1 is replaced with -2, so this method never returns -1.
        if (h == -1) {
            h = -2L;
        }
        return h;
    }
}

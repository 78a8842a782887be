/*
 * Persists a meal event in the meals table with its note, place and image reference, plus
 * local_image, a device file path kept out of JSON. loadMealPhoto copies a photo stream to a new
 * file and records the path, and deletePhoto removes that file. getType sorts the creation time
 * into three parts of the day. foodItems and user carry no DatabaseField annotation.
 */
package com.pridarix.up.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@DatabaseTable(name = "meals")
public class Meal extends UserEvent
{
    public static final String   MEAL_DATE_FORMAT        = "yyyy-MM-dd";
    public static final String   MEAL_DATETIME_FORMAT    = "yyyy-MM-dd HH:mm:ss";
    public static final String   MEAL_AT_FORMAT          = "hh:mm a";
    private static final String  TAG                     = "Meal";
    public static final DatabaseTableBuilder<Meal> builder = new DatabaseTableBuilder<Meal>(Meal.class);

    @DatabaseField(name = "image")
    @JsonProperty("image")
    public String image;
    @DatabaseField(name = "reference_xid")
    @JsonProperty("reference_xid")
    public String reference_xid;
    @DatabaseField(name = "note")
    @JsonProperty("note")
    public String note;
    @DatabaseField(name = "share")
    @JsonProperty("share")
    boolean share;
    @DatabaseField(name = "place_lat")
    @JsonProperty("place_lat")
    public double place_lat;
    @DatabaseField(name = "place_lon")
    @JsonProperty("place_lon")
    public double place_lon;
    @DatabaseField(name = "place_acc")
    @JsonProperty("place_acc")
    public double place_acc;
    @DatabaseField(name = "place_name")
    @JsonProperty("place_name")
    public String place_name;

    public List<FoodItem> foodItems = new ArrayList<FoodItem>();
    public User user = new User();

    /**
     * Path written by loadMealPhoto; deletePhoto needs it to be set.
     */
    @JsonIgnore
    @DatabaseField
    public String local_image;

    /**
     * <p>
     * Attempts to save a locally captured or chosen {@link Meal} photo to a
     * local file and stores its path.
     * 
     * @param context
     *            A context.
     * @param photo
     *            A created or chosen photo.
     * @param db
     *            An open database.
     * @return <code>true</code> if the photo was saved successfully.
     */
    public boolean loadMealPhoto(final Context context, final InputStream photo, final SQLiteDatabase db)
    {
        boolean success = false;

        // A null stream leaves local_image untouched and returns false.
        if (photo != null)
        {
            try
            {
                final String path = Utils.createMealImagePath();

                final FileOutputStream os = new FileOutputStream(new File(path));
                final byte[] buffer = new byte[1024];

                try
                {
                    int bytesRead = 0;

                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((bytesRead = photo.read(buffer)) != -1)
                    {
                        os.write(buffer, 0, bytesRead);
                    }
                }
                finally
                {
                    // Runs even when a read or write throws, closing both streams. The exception
                    // then reaches the catches below, and local_image keeps its old value.
                    os.flush();
                    os.close();
                    photo.close();
                }

                // The path is set only after a full copy, and nothing here writes it to the
                // database.
                local_image = path;
                success = true;
            }
            catch (final FileNotFoundException fnfe)
            {
                JBLog.error(TAG, "Meal >>> FileNotFoundException: " + fnfe.getMessage());
            }
            catch (final IOException ioe)
            {
                JBLog.error(TAG, "Meal >>> IOException: " + ioe.getMessage());
            }
        }

        return success;
    }

    /**
     * <p>
     * Attempts to delete the local file pointed to by the path within the
     * {@link Meal} object.
     * 
     * @return <code>true</code> if the local file was successfully deleted.
     */
    public boolean deletePhoto()
    {
        final File photo = new File(local_image);

        // A missing file counts as success. new File throws NullPointerException if local_image is
        // null.
        return (!photo.exists() || photo.delete());
    }
    public int getType()
    {
        // Uses the device's default time zone. time_created is in seconds, hence the
        // multiplication by 1000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time_created*1000);
        int minutesSinceMidnight= calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);

        // 630 and 990 minutes are 10:30 and 16:30. So 12:15 gives 735 and type 2, while 16:30
        // itself gives 990 and type 3.
        if(minutesSinceMidnight < 630)
            return 1; // before 10:30
        else if (minutesSinceMidnight < 990)
            return 2; // before 16:30
        else
            return 3;

    }
}

/*
 * Covers two steps of calibration uploading: handing an indoor run to CalibrationUploader raises
 * the indoor run count kept in the default shared preferences, and an error reply passed to
 * UploadResponseHandler leaves the saved package file on disk.
 */
package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import com.telnonex.support.AppContext;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The calibration upload a sync hands each finished indoor run to: runs are counted toward the next upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalibrationUploadTest {

    @Test
    public void anIndoorRunIsCounted() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);

        // The run's bytes are all zero; only the counter is checked, read with a default of 0, so
        // this one upload must leave it at exactly 1.
        CalibrationUploader.upload("1.0", CalibrationUploader.CalibrationType.INDOOR_CAL, new byte[877]);

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("calibrationCountIndoor", 0));
    }

    @Test
    public void aReplyReportingAnErrorKeepsTheSavedPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        File saved = new File(app.getFilesDir(), "calibrationUploadPkg");
        // createNewFile returns false when the file is already there, so this also makes sure the
        // package file is created by this test.
        assertTrue(saved.createNewFile());

        new UploadResponseHandler().handleResponse(new JSONObject("{\"error\":\"invalid token\"}"));

        assertTrue(saved.exists());
    }
}

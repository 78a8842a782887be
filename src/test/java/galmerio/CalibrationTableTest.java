/*
 * Clears the calibration table, stores one row, completes the table with storeTableInfo, then
 * reads the row back through fetchTable.
 */
package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.support.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The emulated band's stride calibration table: rows written, the table completed, then read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalibrationTableTest {

    @Test
    public void aCompletedTableIsReadBackWithItsRows() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        CalibrationTable table = CalibrationTable.getInstance();
        // Starting from cleared tables means the row read below can only be the one stored here.
        table.resetTables();
        table.storeEntry((byte) 1, 100, 5, 3);

        assertTrue(table.storeTableInfo(9, 2, 1234));
        assertEquals(5, table.fetchTable(null)[1].distancePerStep());
    }
}

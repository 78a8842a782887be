package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telnonex.support.AppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The emulated band's record file: records saved, then a host asking for data after a time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordStorageTest {

    @Before
    public void open() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void erase() {
        RecordStorage.getInstance().clear();
    }

    @Test
    public void seekingPastTheNewestEpochStopsAtThatEpoch() throws InterruptedException {
        final RecordStorage storage = RecordStorage.getInstance();
        final ValueHolder epoch = new ValueHolder();
        final ValueHolder unread = new ValueHolder();

        // The file holds the start epoch (id 1) and the zone record (id 2); an hour later is after
        // every stored epoch. The seek runs on its own thread so a hang fails the test.
        Thread seek = new Thread(new Runnable() {
            @Override
            public void run() {
                storage.seekTo(ClockUtil.nowSeconds() + 3600, epoch, unread);
            }
        });
        seek.setDaemon(true);
        seek.start();
        seek.join(5000);

        assertFalse("seekTo did not return", seek.isAlive());
        assertEquals(1, epoch.getValue());
        assertEquals(2, unread.getValue());
    }
}

package app.db.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadDatabaseTest {

    private static List<String> types(Cursor cursor) {
        List<String> out = new ArrayList<>();
        while (cursor.moveToNext())
            out.add(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        cursor.close();
        return out;
    }

    @Test
    public void queueGivesHighestPriorityFirstThenOldestAndDropsExpiredRows() throws Exception {
        UploadDatabase db = new UploadDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        long now = System.currentTimeMillis();
        db.insertTaskWithPriority("late-low", now - 1000, "{}", 1);
        db.insertTaskWithPriority("early-low", now - 5000, "{}", 1);
        db.insertTaskWithPriority("high", now, "{}", 4);
        db.insertTaskFull("stale", now - 60000, 1000, "{}", 9);
        db.insertTask("plain", now - 9000, "{}");

        assertEquals(List.of("stale", "high", "early-low", "late-low", "plain"), types(db.getAllTasks()));
        assertEquals(1, db.deleteExpired());
        assertFalse(db.hasTasks("stale"));
        assertTrue(db.hasTasks("plain"));
        assertEquals(List.of("high", "early-low"), types(db.getTasksInPriorityOrder(2)));
        db.close();
    }
}

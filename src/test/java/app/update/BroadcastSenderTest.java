package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest {

    @Test
    public void businessAndChallengeEventsGoToTheirOwnAction() {
        Application app = RuntimeEnvironment.getApplication();
        BroadcastSender.sendEvent("KEY_UPDATE_GUI", app);
        BroadcastSender.broadcastFinish("KEY_REGISTER_FINISH", app);
        BroadcastSender.broadcastFailure("KEY_REGISTER_CIPA_FAILED", "timeout", app);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(3, sent.size());
        assertEquals("BUSINESS_INTENT_FILTER", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("KEY_UPDATE_GUI", false));

        assertEquals("CHALLENGE_INTENT_FILTER", sent.get(1).getAction());
        assertTrue(sent.get(1).getBooleanExtra("KEY_REGISTER_FINISH", false));
        assertFalse(sent.get(1).getBooleanExtra("KEY_FAILED", true));

        assertEquals("CHALLENGE_INTENT_FILTER", sent.get(2).getAction());
        assertTrue(sent.get(2).getBooleanExtra("KEY_REGISTER_CIPA_FAILED", false));
        assertTrue(sent.get(2).getBooleanExtra("KEY_FAILED", false));
        assertEquals("timeout", sent.get(2).getStringExtra("KEY_ERROR_MESSAGE"));
    }
}

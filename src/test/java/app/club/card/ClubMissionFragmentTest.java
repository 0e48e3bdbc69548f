package app.club.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.challenge.network.ChallengeAuthClient;
import app.dialogs.VoucherDialog;

import com.prinovia.trekken.R;
import com.prinovia.trekken.club.gui.ClubPartnersActivity;
import com.prinovia.trekken.club.gui.RegisterClubCpfActivity;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.challenge.service.RegisterCpfService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** The club lists the server's missions and partners, a voucher is paid with treks once a CPF the server took is
 * on file, its answer comes back (code or refund), and an accepted one leads to the feedback prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class ClubMissionFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Dialog cardDialog;

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    private void drain() {
        Robolectric.buildIntentService(UploadChallengeService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the mission's card dialog and presses its button; returns the card's status text before. */
    private String pressCard(ListView list, long missionId) {
        int position = 0;
        while (((ClubCard) list.getAdapter().getItem(position)).missionId != missionId)
            position++;
        View row = list.getAdapter().getView(position, null, list);
        String status = ((TextView) row.findViewById(R.id.club_card_button_txt)).getText().toString();
        row.findViewById(R.id.club_card_button).performClick();
        cardDialog = ShadowDialog.getLatestDialog();
        cardDialog.findViewById(R.id.club_card_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }

    /** Sends a CPF from the form the card has just opened. */
    private void enterCpf(String value) {
        Intent cpfForm = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterClubCpfActivity.class.getName(), cpfForm.getComponent().getClassName());
        RegisterClubCpfActivity cpf = Robolectric.buildActivity(RegisterClubCpfActivity.class, cpfForm).setup().get();
        ((TextView) cpf.findViewById(R.id.best_drivers_club_edit_cpf)).setText(value);
        cpf.findViewById(R.id.best_drivers_club_enjoy).performClick();
        Robolectric.buildIntentService(RegisterCpfService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    @Test
    public void aVoucherIsBoughtWithTreksAfterTheCpf() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json"))));
        JSONObject granted = data.getJSONArray("missions").getJSONObject(0).put("user_category", 0).put("validate_cpf", true);
        // A second voucher of 10 treks with none left to give.
        data.getJSONArray("missions").put(new JSONObject(granted.toString()).put("mission_id", 2).put("treks", 10).put("limit_voucher_number", 0));
        Backend backend = Backend.start(data);
        // Bia, signed up on this phone before, holds the CPF Ana types first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511987654321")
                .putString("pref_challenge_cpf", "11144477735").putBoolean("pref_first_time", false).commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());
        assertEquals(200, new ChallengeAuthClient(app).registerCpf());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511912345678")
                .remove("pref_challenge_cpf").putString("pref_challenge_email", "ana@example.com").commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());
        assertEquals(200, new ChallengeAuthClient(app).registerEmail());
        AppPreferences prefs = new AppPreferences(app);
        prefs.addChallengeBalanceTreks(60);
        // Her last feedback reminder was more than a day ago.
        prefs.setChallengeRemindFeedback(System.currentTimeMillis() - 25 * 60 * 60 * 1000);

        // The club screen fetches the missions and partners; the partners screen lists them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("fragment_selection", ClubMissionFragment.class.toString())).setup().get();
        drain();
        ListView list = main.findViewById(R.id.club_card_list_view);
        assertEquals(2, list.getAdapter().getCount());
        main.findViewById(R.id.club_button_config).performClick();
        ClubPartnersActivity partners = Robolectric.buildActivity(ClubPartnersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) partners.findViewById(R.id.club_partners_list_view)).getAdapter().getCount());

        // Without a CPF the card asks for one; a CPF the server refuses leaves none, so it asks again.
        pressCard(list, 1);
        enterCpf("11144477735");
        pressCard(list, 1);
        enterCpf("52998224725");
        assertEquals("52998224725", backend.challenge.user("5511912345678").getString("cpf"));

        // With it the voucher is asked for and its treks are paid; the answer is polled with it, so the card
        // shows the code, the result is notified and the club screen asks for feedback.
        pressCard(list, 1);
        drain();
        assertEquals(10, prefs.getChallengeBalanceTreks());
        assertEquals(app.getString(R.string.message_give_feedback_mission),
                ((TextView) VoucherDialog.currentDialog.findViewById(R.id.voucher_dialog_msg)).getText().toString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.club_mission_notification_success), shadowOf(notifications).getNotification(2501).extras.getString("android.text"));
        assertEquals(app.getString(R.string.club_mission_status_success_use), pressCard(list, 1));
        assertEquals(Color.WHITE, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.club_card_button_txt)).getCurrentTextColor());
        assertEquals(backend.stored("voucher").get(0).getString("voucher_key"),
                ((TextView) cardDialog.findViewById(R.id.club_card_dialog_instructions_coupon)).getText().toString());

        // The voucher none are left of is refused: its treks come back.
        pressCard(list, 2);
        assertEquals(0, prefs.getChallengeBalanceTreks());
        drain();
        assertEquals(10, prefs.getChallengeBalanceTreks());
        assertEquals(app.getString(R.string.club_mission_notification_failed), shadowOf(notifications).getNotification(2501).extras.getString("android.text"));
        assertEquals(app.getString(R.string.club_mission_status_failed), pressCard(list, 2));
    }
}

package app.club.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.challenge.network.ChallengeAuthClient;
import app.server.request.ClubDiscountRequest;
import app.update.UploadTask;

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

/** J17: the club lists the server's missions and partners, and a voucher is paid with treks once a CPF is on file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class ClubMissionFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    private void drain() {
        Robolectric.buildIntentService(UploadChallengeService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the first card's dialog and presses its button; returns the card's status text before. */
    private String pressCard(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        String status = ((TextView) row.findViewById(R.id.club_card_button_txt)).getText().toString();
        row.findViewById(R.id.club_card_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.club_card_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }

    @Test
    public void aVoucherIsBoughtWithTreksAfterTheCpf() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json"))));
        data.getJSONArray("missions").getJSONObject(0).put("user_category", 0).put("validate_cpf", true);
        Backend backend = Backend.start(data);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511912345678")
                .putString("pref_challenge_email", "ana@example.com").putBoolean("pref_first_time", false).commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());
        assertEquals(200, new ChallengeAuthClient(app).registerEmail());
        AppPreferences prefs = new AppPreferences(app);
        prefs.addChallengeBalanceTreks(60);

        // The club screen fetches the missions and partners; the partners screen lists them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("fragment_selection", ClubMissionFragment.class.toString())).setup().get();
        drain();
        ListView list = main.findViewById(R.id.club_card_list_view);
        assertEquals(1, list.getAdapter().getCount());
        main.findViewById(R.id.club_button_config).performClick();
        ClubPartnersActivity partners = Robolectric.buildActivity(ClubPartnersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) partners.findViewById(R.id.club_partners_list_view)).getAdapter().getCount());

        // Without a CPF the card asks for one; with it, the voucher is asked for and its treks are paid.
        pressCard(list);
        Intent cpfForm = shadowOf(app).getNextStartedActivity();
        RegisterClubCpfActivity cpf = Robolectric.buildActivity(RegisterClubCpfActivity.class, cpfForm).setup().get();
        ((TextView) cpf.findViewById(R.id.best_drivers_club_edit_cpf)).setText("11144477735");
        cpf.findViewById(R.id.best_drivers_club_enjoy).performClick();
        Robolectric.buildIntentService(RegisterCpfService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        pressCard(list);
        drain();
        assertEquals(10, prefs.getChallengeBalanceTreks());
        assertEquals(1, backend.stored("voucher").size());

        // The answer, polled as the server's push asks: the card shows the voucher to use.
        UploadTask.insertRecord(app, ClubDiscountRequest.class.toString(), new ClubDiscountRequest(app).getBody(), 0);
        drain();
        assertEquals(app.getString(R.string.club_mission_status_success_use), pressCard(list));
    }
}

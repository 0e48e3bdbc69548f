package com.prinovia.trekken.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.badge.AppPreferences;
import app.challenge.network.ChallengeAuthClient;
import app.dialogs.VoucherDialog;
import app.server.request.RefreshCipaRequest;
import app.server.request.RemoveCipaRequest;
import app.update.UploadTask;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.help.CipaHelpActivity;
import com.prinovia.trekken.network.challenge.service.RegisterCipaService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.backend.Backend;

/** A free driver joins a company's CIPA programme from its help screen; the company's rules are applied. */
@RunWith(RobolectricTestRunner.class)
public class InstallCipaActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    /** Types the code, presses send and runs the service it started; returns the dialog's text. */
    private String send(InstallCipaActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.install_txt_code)).setText(code);
        screen.findViewById(R.id.install_bt_send).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(RegisterCipaService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(RegisterCipaService.class, started).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.widget.TextView) VoucherDialog.currentDialog.findViewById(R.id.voucher_dialog_msg)).getText().toString();
    }

    @Test
    public void aCipaCodeLinksTheDriverToTheCompany() throws Exception {
        Backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511912345678").commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());

        CipaHelpActivity help = Robolectric.buildActivity(CipaHelpActivity.class).setup().get();
        help.findViewById(R.id.help_next).performClick();
        help.findViewById(R.id.help_install).performClick();
        ActivityController<InstallCipaActivity> controller = Robolectric.buildActivity(InstallCipaActivity.class, shadowOf(help).getNextStartedActivity()).setup();
        InstallCipaActivity screen = controller.get();
        AppPreferences prefs = new AppPreferences(app);

        assertTrue(send(screen, "CIPANONE99").startsWith(app.getString(R.string.message_failed_register)));
        assertEquals("", prefs.getCipaToken());
        assertEquals(app.getString(R.string.cipa_dialog_message_success) + "Acme Transportes", send(screen, "CIPAACME01"));
        assertEquals("CIPAACME01", prefs.getCipaToken());
        assertEquals("Acme Transportes", prefs.getCipaCompanyName());
        assertEquals(800, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_cipa_professional_odometer", 0));
        assertTrue(Backend.get().challenge.user("5511912345678").has("cipa"));

        // Queued refresh and removal of the link go out through the challenge uploader.
        UploadTask.insertRecord(app, RefreshCipaRequest.class.toString(), new RefreshCipaRequest(app).getBody(), 1);
        UploadTask.insertRecord(app, RemoveCipaRequest.class.toString(), new RemoveCipaRequest(app).getBody(), 0);
        Robolectric.buildIntentService(UploadChallengeService.class, new Intent()).create().handleIntent();
        assertEquals("", prefs.getCipaToken() + prefs.getCipaCompanyName());
        assertFalse(Backend.get().challenge.user("5511912345678").has("cipa"));
    }
}

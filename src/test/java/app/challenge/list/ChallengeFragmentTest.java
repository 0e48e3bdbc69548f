package app.challenge.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.challenge.current.ChallengeCurrentFragment;
import app.challenge.current.TimelineEntryRow;
import app.challenge.network.ChallengeAuthClient;
import app.contacts.db.ContactDao;
import app.server.request.MessageRequest2;
import app.server.request.ProfileRequest;
import app.score.StatsPreferences;
import app.score.TripScore;
import app.update.UploadTask;

import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.ChallengeMapViewActivity;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.challenge.requests.SendContactListService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** The friends in the phone's address book who use the app are listed, message each other, are blocked, and shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeFragmentTest {

    private static final String ANA = "5511912345678", BOB = "5511988887777";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Ana's phone book: id, number, lookup key, name. */
    private final List<Object[]> phoneBook = new ArrayList<>(Arrays.asList(new Object[]{1, "(11) 98888-7777", "bob", "Bob"}, new Object[]{2, "(11) 97777-6666", "carla", "Carla"}));

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    /** Registers this phone's owner through the app's registration path (as the sign-up form leaves the preferences). */
    private void register(String phone, String name) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", phone)
                .putString("pref_challenge_phone_number", phone).putBoolean("pref_first_time", false).commit();
        new AppPreferences(app).setName(name);
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());
    }

    /** Runs the services the app started (the contact sync, then the upload). */
    private void runStarted() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(SendContactListService.class.getName()))
                Robolectric.buildIntentService(SendContactListService.class, started).create().handleIntent();
        Robolectric.buildIntentService(UploadChallengeService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row of the given kind (a ChallengeRowItem.RowType, HeaderRowItem.HeaderType or ChampionshipItem.RowKind) or contact name, bound to a view. */
    private android.view.View row(ListView list, Object kind) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChallengeRowItem && (((ChallengeRowItem) item).rowType == kind || ((ChallengeRowItem) item).name.equals(kind))
                    || item instanceof HeaderRowItem && ((HeaderRowItem) item).type == kind || item instanceof ChampionshipItem && ((ChampionshipItem) item).kind == kind)
                return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError(kind + " not listed");
    }

    /** The messages on the timeline, in its order. */
    private static String said(ChallengeCurrentFragment timeline) {
        StringBuilder said = new StringBuilder();
        for (int i = 0; i < timeline.timelineList.getAdapter().getCount(); i++)
            if (timeline.timelineList.getAdapter().getItem(i) instanceof TimelineEntryRow
                    && ((TimelineEntryRow) timeline.timelineList.getAdapter().getItem(i)).message != null)
                said.append(((TimelineEntryRow) timeline.timelineList.getAdapter().getItem(i)).message).append(';');
        return said.toString();
    }

    /** This phone's last 30 days of driving, as the end of a trip stores them. */
    private void drive(float score, float km) {
        TripScore month = new TripScore(app);
        month.score = score;
        month.odometer = km;
        new BadgeStore(app).saveStats(month, BadgeStore.PeriodLength.DAYS30);
    }

    @Test
    public void friendsWhoUseTheAppAreRankedMessagedBlockedAndMapped() throws Exception {
        Backend backend = Backend.start();
        // Ana's phone book: Bob, who will use the app, and Carla, who doesn't.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor book = new MatrixCursor(uri.equals(RawContacts.CONTENT_URI) ? new String[]{RawContacts.VERSION}
                        : new String[]{Phone._ID, Phone.NUMBER, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME});
                for (Object[] contact : phoneBook)
                    book.addRow(uri.equals(RawContacts.CONTENT_URI) ? new Object[]{1} : contact);
                return book;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        new StatsPreferences(app).resetDailyDataIfNeeded(); // the day's reset ran at the first start, before sign-up
        register(BOB, "Bob");
        register(ANA, "Ana");

        // Ana opens the challenge: her book is sent, Bob is found among the players, Carla is to be invited;
        // the league, where no one has driven yet, is asked for once and lists her own row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("fragment_selection", ChallengeFragment.class.toString())).setup().get();
        runStarted();
        ListView list = main.findViewById(R.id.challenge_lv_contacts);
        assertTrue(UploadTask.isQueueEmpty(app));
        assertEquals("Ana", ((TextView) row(list, ChampionshipItem.RowKind.CHAMPIONSHIP_ITEM_10).findViewById(R.id.challenge_championship_row_name2)).getText());
        assertEquals("Bob", ((TextView) row(list, ChallengeRowItem.RowType.CHALLENGE).findViewById(R.id.challenge_row_edit_name)).getText());
        assertEquals("Carla", ((TextView) row(list, ChallengeRowItem.RowType.INVITE).findViewById(R.id.challenge_row_edit_name)).getText());
        row(list, ChallengeRowItem.RowType.INVITE).findViewById(R.id.challenge_row_button_toggle).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        // Ana saves Dan's number and refreshes: only his number is sent, and her book keeps Bob.
        phoneBook.add(new Object[]{3, "(11) 96666-5555", "dan", "Dan"});
        row(list, HeaderRowItem.HeaderType.CHALLENGE_TITLE).findViewById(R.id.challenge_current_button_update).performClick();
        runStarted();
        assertEquals("[\"5511966665555\"]", backend.stored("contact").get(1).getJSONArray("contacts").toString());

        // Meanwhile Carla installs the app; on Bob's phone: his month's driving (shared with his position) goes up, and a message to Ana.
        register(BOB, "Bob");
        drive(9, 120);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_challenge_share_position", true)
                .putFloat("pref_key_latitude", -23.5f).putFloat("pref_key_longitude", -46.6f).commit();
        UploadTask.insertRecord(app, ProfileRequest.class.toString(), new ProfileRequest(app).getBody(), 1);
        UploadTask.insertRecord(app, MessageRequest2.class.toString(), new MessageRequest2(app, 1, ANA, BOB, "message_text", "Oi Ana").getBody(), 1);
        runStarted();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_challenge_share_position", false).commit();
        register("5511977776666", "Carla");
        register(ANA, "Ana");
        drive(7, 50);

        // The refresh finds Carla joined (Ana earns 100 treks for the invitation), fetches Bob's driving, which ranks him above Ana, and his message; his row opens the timeline, where Ana answers.
        row(list, HeaderRowItem.HeaderType.CHALLENGE_TITLE).findViewById(R.id.challenge_current_button_update).performClick();
        runStarted();
        assertEquals("1", ((TextView) row(list, ChallengeRowItem.RowType.CHALLENGE).findViewById(R.id.challenge_row_value_ranking)).getText());
        assertEquals("2", ((TextView) row(list, ChallengeRowItem.RowType.POSITION).findViewById(R.id.challenge_row_position_value_ranking)).getText());
        assertEquals(100, new AppPreferences(app).getChallengeBalanceTreks());
        row(list, ChallengeRowItem.RowType.MESSAGE).findViewById(R.id.challenge_row_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChallengeCurrentFragment timeline = (ChallengeCurrentFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("Oi Ana;", said(timeline));
        main.findViewById(R.id.challenge_bt_messages).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.challenge_dialog_message_text)).setText("Oi Bob");
        write.findViewById(R.id.challenge_dialog_bt_send).performClick();
        runStarted();
        assertEquals("Oi Ana;Oi Bob;", said(timeline));
        JSONObject sent = backend.stored("message").get(1).getJSONObject("message_data");
        assertEquals(BOB + " Oi Bob", sent.getString("to") + " " + sent.getString("data"));

        // Back on the list, Carla, who never wrote, opens from her ranking row as well.
        main.getFragmentManager().popBackStackImmediate();
        row(list, "Carla").findViewById(R.id.challenge_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carla", ((ChallengeCurrentFragment) main.getFragmentManager().findFragmentById(R.id.frame_container)).driverNameView.getText());

        // Ana blocks Bob: the server is told his number, and his row no longer opens the timeline.
        main.getFragmentManager().popBackStackImmediate();
        row(list, ChallengeRowItem.RowType.CHALLENGE).findViewById(R.id.challenge_row_button_toggle).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStarted();
        assertEquals(BOB, backend.stored("block_contact").get(0).getString("contact"));
        row(list, ChallengeRowItem.RowType.CHALLENGE).findViewById(R.id.challenge_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ChallengeFragment);

        // The friends map opens once Ana agrees to share her position.
        main.findViewById(R.id.image_challenge_list_head).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new AppPreferences(app).isChallengeSharePosition());
        Robolectric.buildActivity(ChallengeMapViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", ChallengeMapViewActivity.map.getMarkers().get(0).getTitle());
    }

    @Test
    public void theFriendsMapStaysPutWhenNoFriendHasAPosition() throws Exception {
        Backend.start();
        // Bob uses the app but has shared no position: the map shows no marker and keeps its camera.
        ContactDao contacts = new ContactDao(app);
        contacts.openWritable();
        contacts.insertContact(1, "bob", BOB, "(11) 98888-7777", "Bob", 0);
        contacts.markContactsOk(new String[]{BOB});
        contacts.close();
        ActivityController<ChallengeMapViewActivity> friendsMap = Robolectric.buildActivity(ChallengeMapViewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ChallengeMapViewActivity.map.getCameraUpdates().isEmpty());
        friendsMap.pause().stop().destroy(); // drops the map the screen keeps in a static field
    }
}

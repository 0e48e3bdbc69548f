/*
 * Runs the registration form for the challenge feature: it collects a name, a spinner choice, a
 * birth date, an email, a phone number and privacy consent, checks them in a fixed order and
 * writes the accepted values into AppPreferences before starting the Play services SMS Retriever.
 * Progress comes back as broadcasts on "CHALLENGE_INTENT_FILTER". The resultReceiver reacts to
 * them by dismissing the loading dialog and then showing another loading dialog, a success voucher
 * or an error, or by starting the next register service. The receiver is registered in onResume
 * and unregistered in onPause, so those two calls must stay paired. The SMS request time in
 * AppPreferences is shared by the send button, onResume and timeoutChecker, and each of them
 * treats 300000 ms (five minutes) as the limit for a pending request.
 */
package com.prinovia.trekken.challenge.gui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.db.ContactsUtil;
import app.challenge.dialog.SmsSentFailureListener;
import app.challenge.dialog.SmsSentSuccessListener;
import app.challenge.list.HeaderRowItem;
import app.dialogs.VoucherDialog;
import app.notification.ChallengeNotifier;
import app.challenge.RegisterTask;
import app.badge.AppPreferences;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.GcmRegisterActivity;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.gui.help.FleetHelpActivity;
import com.prinovia.trekken.gui.help.HelpActivity;
import com.prinovia.trekken.gui.help.StartHelpActivity;
import com.prinovia.trekken.network.challenge.service.RegisterRefreshService;
import com.prinovia.trekken.network.challenge.service.RegisterRequestCodeService;
import com.prinovia.trekken.network.challenge.service.RegisterService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is kept on screen until registration ends: back is ignored, and the success
 * voucher's confirm callback is what finishes it.
 */
public class RegisterChallengeActivity extends Activity {

	public Typeface typeface;
	public TextView installText;
	public TextView installSubtitle;
	public EditText nameEdit;
	public EditText emailEdit;
	public EditText phoneEdit;
	public EditText phoneCodeEdit;
	public Activity activity;
	public Spinner genreSpinner;

	// 18 years before now
	public final long minBirthMillis = eighteenYearsAgoMillis();

	/**
	 * Moves the current time back by 18 calendar years, so a call made on 10 May of one year
	 * returns the same day and time of day 18 years earlier.
	 */
	private static long eighteenYearsAgoMillis() {
		final Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.YEAR, -18);
		return cutoff.getTimeInMillis();
	}

	/**
	 * Holds the chosen birth date. The date picker writes into it and the send button reads it, so
	 * it starts at the 18-year cutoff rather than today.
	 */
	public final Calendar calendar = Calendar.getInstance();
	public EditText dateEdit;
	public CheckBox privacyCheckBox;

	public ProgressDialog progressDialog;
	/**
	 * Created anew by each showLoading call and null until the first one, which is why onPause
	 * checks it before removing callbacks.
	 */
	public Handler handler;
	public long sessionStart = System.currentTimeMillis();
	public boolean smsSent = false;
	public long smsSentTime = 0;
	// Polls the SMS request time and gives up after five minutes
	public Runnable timeoutChecker = new Runnable() {
		// Set at most once per activity instance, the first time a pending request is older than
		// 270000 ms.
		public boolean timeoutWarned = false;
		@Override
		public void run() {
			// The request start is read from preferences on each tick, so a time saved by other
			// code or reset to 0 is picked up on the next poll.
			final AppPreferences preferences = new AppPreferences(getApplicationContext());
			final long start = preferences.getChallengeSmsCodeRequested();
			final long nowMillis = System.currentTimeMillis();
			// A start of 0 means no request is pending. With a start T, the tick after T + 300000
			// ms ends the wait; with 0 the runnable keeps polling every 500 ms until onPause
			// removes it.
			if (start != 0 && nowMillis - start > 300000) {
				dismissLoading(RegisterChallengeActivity.this);
				final String head = getString(R.string.message_attention);
				final String error = getString(R.string.message_failed_register);
				final String result = getString(R.string.message_failed_timeout);
				// The stored time is cleared before the dialog so that onResume and the send
				// button no longer see a pending request.
				preferences.setChallengeSmsCodeRequested(0L);
				showMessageDialog(head, error + "\n\n" + result, false, false);
				// Removing callbacks here and returning without reposting ends the polling loop.
				handler.removeCallbacks(timeoutChecker);
				return;
			} else if (start != 0 && !timeoutWarned && nowMillis - start > 270000) {
				timeoutWarned = true;
				handler.postDelayed(timeoutChecker, 500);
				return;
			}

			// Reposting itself gives a 500 ms poll that continues while no timeout is reached.
			handler.postDelayed(timeoutChecker, 500);
		}
	};

	/**
	 * Receives progress from the register services and the SMS listeners; an intent with no extras
	 * is ignored.
	 */
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle bundle = intent.getExtras();
			if (bundle != null) {
				final boolean stepA = bundle.getBoolean("KEY_REQUEST_CODE_FINISH");
				final boolean stepB = bundle.getBoolean("KEY_REGISTER_FINISH");
				final boolean stepC = bundle.getBoolean("KEY_REFRESH_FINISH");
				final boolean stepD = bundle.getBoolean("KEY_CANCEL");
				final boolean stepE = bundle.getBoolean("KEY_FAILED");
				final boolean isCodeReceived = bundle.getBoolean("KEY_SMS");
				// Every broadcast that has extras first closes the current loading dialog, so each
				// branch below starts from no dialog.
				dismissLoading(RegisterChallengeActivity.this);
				// The flags are checked in priority order, so an SMS flag wins over any other flag
				// in the same intent. If the received code does not match, nothing more is shown.
				if (isCodeReceived) {
					tryHandleSmsCodeReceived();
				} else if (stepA) {
					showLoading(getString(R.string.message_loading_sms_send));
				} else if (stepB) {
					showRegisterSuccess();
				} else {
					// Every other case, including the refresh, cancel and failed flags, ends here
					// with the server's message under KEY_ERROR_MESSAGE, or an empty string when
					// that key is absent.
					final String head = getString(R.string.message_attention);
					final String error = getString(R.string.message_failed_register);
					final String result = bundle.getString("KEY_ERROR_MESSAGE", "");
					showMessageDialog(head, error + "\n\n" + result, false, false);
				}
			}
		}
	};
	public boolean pendingFlag = false;

	/**
	 * Builds the form, applies the asset font to every label, input and the send button, and wires
	 * the date picker, privacy link, fleet help entry and send button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_challenge);

		// Initialize some values
		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

		// The action bar title view is looked up by its platform id name; the lookup can find
		// nothing, so the font is only applied when the view exists.
		final int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		final TextView titleActionbarTv = (TextView) getWindow().findViewById(actionBarTitleId);
		if (titleActionbarTv != null) {
			titleActionbarTv.setTypeface(typeface);
		}

		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));

		// Kept so that inner listeners can reach the activity context, as the SMS Retriever call
		// does.
		activity = this;
		installText = (TextView) findViewById(R.id.install_txt);
		installText.setTypeface(typeface);
		installSubtitle = (TextView) findViewById(R.id.install_subtitle);
		installSubtitle.setTypeface(typeface);
		final TextView phoneText = (TextView) findViewById(R.id.install_title_phone);
		phoneText.setTypeface(typeface);
		final TextView codeText = (TextView) findViewById(R.id.install_title_codearea);
		codeText.setTypeface(typeface);

		// Find input elements
		nameEdit = (EditText) findViewById(R.id.install_txt_user);
		nameEdit.setTypeface(typeface);
		emailEdit = (EditText) findViewById(R.id.install_txt_email);
		emailEdit.setTypeface(typeface);
		phoneCodeEdit = (EditText) findViewById(R.id.install_txt_phone_code);
		phoneCodeEdit.setTypeface(typeface);
		phoneEdit = (EditText) findViewById(R.id.install_txt_phone);
		phoneEdit.setTypeface(typeface);

		// Set name input limit
		final int maxLength = 63;
		// The length filter stops typing past 63 characters, and the send button also rejects
		// longer names that reach the field by other means.
		final InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		nameEdit.setFilters(FilterArray);

		// Check if data exists to pre-fill name field
		final AppPreferences preferences = new AppPreferences(getApplicationContext());
		// Prefills the name from preferences only when a non-empty value was saved earlier.
		if (!preferences.getName().equals("")) {
			nameEdit.setText(preferences.getName());
		}

		final TextView genreText = (TextView) findViewById(R.id.install_title_genre);
		genreText.setTypeface(typeface);
		final TextView dateText = (TextView) findViewById(R.id.install_title_year_date);
		dateText.setTypeface(typeface);
		// The spinner has to be set up before the send button can read its selection.
		setupGenreSpinner();

		// Default birth date
		{
			// Starting at the cutoff lets the picker open on the latest date that still passes the
			// age check.
			calendar.setTimeInMillis(minBirthMillis);
		}

		dateEdit = (EditText) findViewById(R.id.register_date);
		// The picker's month is zero-based like Calendar.MONTH, so it is stored without
		// conversion; the time of day from the cutoff is kept.
		final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(final DatePicker picker, final int year, final int month, final int day) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				final String date = "  ";
				// Devices whose country is US or UK get Locale.US and "MM/dd/yyyy", and all others
				// get pt-BR and "dd/MM/yyyy". For example, 7 March 1990 shows as "  03/07/1990" on
				// a UK device and as "  07/03/1990" elsewhere. The two leading spaces match the
				// placeholder format.
				dateEdit.setText(date + new SimpleDateFormat((Locale.getDefault().getCountry().equals(Locale.US.getCountry()) ? Locale.US :
					(Locale.getDefault().getCountry().equals(Locale.UK.getCountry()) ? Locale.US : new Locale("pt", "BR"))).equals(Locale.US) ? "MM/dd/yyyy" : "dd/MM/yyyy",
					(Locale.getDefault().getCountry().equals(Locale.US.getCountry()) ? Locale.US :
						(Locale.getDefault().getCountry().equals(Locale.UK.getCountry()) ? Locale.US : new Locale("pt", "BR")))).format(calendar.getTime()));
			}
		};
		// The send button compares the text against this exact placeholder to detect that no date
		// was picked, so the two strings must stay identical.
		dateEdit.setText("  --/--/----");
		// The dialog opens on the date currently held in calendar, so it reopens on the last pick.
		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Date dialog
				new DatePickerDialog(RegisterChallengeActivity.this, datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
					.show();

			}
		});

		privacyCheckBox = (CheckBox) findViewById(R.id.challenge_register_privacy_checkbox);
		final TextView privacyLink = (TextView) findViewById(R.id.challenge_register_privacy_link);
		privacyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Opens the privacy page in whatever app handles ACTION_VIEW for the URL.
				final Intent playStore = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.appmaker.example/web/privacidade/"));
				startActivity(playStore);
			}
		});

		final LinearLayout fleethButton = (LinearLayout) findViewById(R.id.install_fleet_version);
		fleethButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getApplicationContext(), FleetHelpActivity.class);
				startActivity(intent);
			}
		});
		final TextView fleetText = (TextView) findViewById(R.id.install_title_fleet);
		fleetText.setTypeface(typeface);
		final Button sendButton = (Button) findViewById(R.id.install_bt_send);
		sendButton.setTypeface(typeface);

		// Checks run in this order and only the first failure is shown: empty name, long name, no
		// spinner choice, no date, too young, bad email, privacy unchecked. Only when all pass is
		// the phone checked and the data saved.
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final String head = getString(R.string.message_attention);
				String result;
				if (nameEdit.getText().toString().length() == 0) {
					result = getString(R.string.message_invalid_name_empty);
					showMessageDialog(head, result, false, false);
				} else if (nameEdit.getText().toString().length() > maxLength) {
					result = getString(R.string.message_invalid_name_long);
					showMessageDialog(head, result, false, false);
				} else if (genreSpinner.getSelectedItem() == null
					|| genreSpinner.getSelectedItem().equals(getString(R.string.txt_select))) {
					result = getString(R.string.message_invalid_sex_empty);
					showMessageDialog(head, result, false, false);
				} else if ((dateEdit.getText() != null) && dateEdit.getText().toString().equals("  --/--/----")) {
					result = getString(R.string.message_invalid_date_empty);
					showMessageDialog(head, result, false, false);
				} else if (calendar.getTimeInMillis() > minBirthMillis) {
					result = getString(R.string.message_invalid_date_age);
					showMessageDialog(head, result, false, false);
				} else if (emailEdit.getText().toString().length() == 0 ||
					!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText())
						.matches()) {
					result = getString(R.string.club_card_dialog_message_invalid_email);
					showMessageDialog(head, result, false, false);
				} else if (!privacyCheckBox.isChecked()) {
					result = getString(R.string.message_invalid_privacy_check);
					showMessageDialog(head, result, false, false);
				} else {
					// The phone and area code are read as raw text, and the checks on them are
					// left to ContactsUtil.validatePhone below.
					final String phone = phoneEdit.getText().toString();
					final String codeArea = phoneCodeEdit.getText().toString();
					final AppPreferences preferences = new AppPreferences(getApplicationContext());
					preferences.ensureEditor();
					// The country code is forced to "55" before validation reads it back through
					// getChallengeCountryCode.
					preferences.editor.putString("pref_challenge_country_code", "55");
					preferences.editor.commit();
					final long nowMillis = System.currentTimeMillis();
					final long lastMillis = preferences.getChallengeSmsCodeRequested();
					// A last request time of 0 makes this difference the whole epoch time, so a
					// first send always passes. A request made less than five minutes ago only
					// brings back the loading dialog.
					if (nowMillis - lastMillis > 300000) {
						final ContactsUtil.PhoneCheckResult verifyPhone = ContactsUtil
							.validatePhone(preferences.getChallengeCountryCode(), codeArea, phone);
						// Each value below is written by its own ensureEditor, put and commit
						// sequence.
						if (verifyPhone == ContactsUtil.PhoneCheckResult.OK) {
							// Save challenge preferences
							preferences.ensureEditor();
							preferences.editor.putString("pref_challenge_country_code", preferences
								.getChallengeCountryCode());
							preferences.editor.commit();
							preferences.ensureEditor();
							preferences.editor.putString("pref_phone_number", preferences
								.getChallengeCountryCode()
								+ codeArea + phone);
							preferences.editor.commit();
							preferences.ensureEditor();
							preferences.editor.putString("pref_challenge_city_code", codeArea);
							preferences.editor.commit();
							preferences.ensureEditor();
							preferences.editor.putString("pref_challenge_phone_number", preferences
								.getChallengeCountryCode()
								+ preferences.getChallengeCityCode() + phone);
							preferences.editor.commit();
							preferences.setName(nameEdit.getText().toString());

							preferences.ensureEditor();
							preferences.editor.putInt("pref_challenge_year", calendar.get(Calendar.YEAR));
							preferences.editor.commit();
							preferences.ensureEditor();
							// Calendar.MONTH is zero-based, so March (2) is stored as 3, while the
							// year and day are stored as-is.
							preferences.editor.putInt("pref_challenge_month", calendar.get(Calendar.MONTH) + 1);
							preferences.editor.commit();
							preferences.ensureEditor();
							preferences.editor.putInt("pref_challenge_day", calendar.get(Calendar.DAY_OF_MONTH));
							preferences.editor.commit();

							// Spinner position 1 is stored as 0, and every other position is
							// stored as 1.
							int position = genreSpinner.getSelectedItemPosition() == 1 ? 0 : 1;

							preferences.ensureEditor();
							preferences.editor.putInt("pref_challenge_sex", position);
							preferences.editor.commit();

							preferences.setChallengeEmail(emailEdit.getText().toString());

							// The request time is reset to 0 here, so after a successful save
							// timeoutChecker and onResume find no pending request until a new time
							// is stored.
							preferences.setChallengeSmsCodeRequested(0L);

							// Ask for referral bonus
							final long bonusCredits = 100;
							// Produces the invite text, a newline, then "100 " followed by the
							// bonus text and a period, shown with the ADVICE badge picture and the
							// current time.
							preferences.setChallengePushMessage(getString(R.string.notification_message_invite_friends)
								+ '\n' + bonusCredits + " " + getString(R.string.notification_message_invite_friends_bonus) + '.');
							preferences.ensureEditor();
							preferences.editor.putInt("pref_challenge_push_message_pic",
								HeaderRowItem.BadgeType.ADVICE.ordinal());
							preferences.editor.commit();
							preferences.ensureEditor();
							preferences.editor.putLong("pref_challenge_push_message_time",
								System.currentTimeMillis());
							preferences.editor.commit();

							// startSmsRetriever returns a Play services Task; the outcome is
							// handled by the two listeners, which are given this activity.
							final SmsRetrieverClient client = SmsRetriever.getClient(activity.getApplicationContext());
							final Task<Void> task = client.startSmsRetriever();
							task.addOnSuccessListener(new SmsSentSuccessListener(RegisterChallengeActivity.this));
							task.addOnFailureListener(new SmsSentFailureListener(RegisterChallengeActivity.this));
						} else {
							final Context context = getApplicationContext();
							// Validation is run again to pick the message. Ordinals 0, 1 and 2 map
							// to the country code, area code and number length messages, and any
							// other result shows an empty message.
							switch (ContactsUtil.validatePhone(preferences.getChallengeCountryCode(), codeArea, phone).ordinal()) {
								case 0:
									result = context.getString(R.string.message_challenge_wrong_country_code);
									break;
								case 1:
									result = context.getString(R.string.message_challenge_wrong_area_code);
									break;
								case 2:
									result = context.getString(R.string.message_challenge_wrong_phone_number_size);
									break;
								default:
									result = "";
									break;

							}
							showMessageDialog(head, result, false, false);
						}
					} else {
						// A request made within the last five minutes is still treated as pending,
						// so the loading dialog is shown instead of sending again.
						showLoading(getString(R.string.message_loading_sms_send));
					}
				}

			}
		});
	}

	/**
	 * Step 0 requests the code, step 1 registers, and any other value refreshes. Each step shows a
	 * loading dialog, which also starts timeoutChecker, before starting its service, and the
	 * results arrive as broadcasts on resultReceiver.
	 */
	public final void startRegisterStep(final int step) {
		Intent serviceIntent;
		switch (step) {
			case 0:
				serviceIntent = new Intent(getApplicationContext(), RegisterRequestCodeService.class);
				showLoading(getString(R.string.message_loading_request_code));
				break;
			case 1:
				serviceIntent = new Intent(getApplicationContext(), RegisterService.class);
				showLoading(getString(R.string.message_loading_register));
				break;
			default:
				serviceIntent = new Intent(getApplicationContext(), RegisterRefreshService.class);
				showLoading(getString(R.string.message_loading_register));
		}
		startService(serviceIntent);
	}

	/**
	 * The adapter lists the sex_items array, and the send button compares the selected string with
	 * the txt_select text.
	 */
	public void setupGenreSpinner() {

		genreSpinner = (Spinner) findViewById(R.id.spinner_genre);

		// Spinner genre adapter
		final ArrayAdapter<String> adp1 = new ArrayAdapter<>(this,
			R.layout.spinner_genres, getResources().getStringArray(R.array.sex_items));
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genreSpinner.setAdapter(adp1);

	}

	/**
	 * Returns true and starts register step 1 only when a non-zero stored SMS code equals the int
	 * saved under "pref_challenge_sms_code_received". A missing key reads as 0, which never
	 * matches because a code of 0 is skipped.
	 */
	public final boolean tryHandleSmsCodeReceived() {
		final AppPreferences preferences = new AppPreferences(getApplicationContext());
		if (preferences.getChallengeSmsCode() != 0) {
			final int smsCode = preferences.getChallengeSmsCode();
			preferences.ensurePreferences();
			if (smsCode == preferences.preferences.getInt("pref_challenge_sms_code_received", 0)) {
				startRegisterStep(1);
				return true;
			}
		}

		return false;
	}

	/**
	 * The voucher is shown as persistent, and its confirm callback finishes this activity.
	 */
	public void showRegisterSuccess() {
		final VoucherDialog.VoucherCallback callback = new VoucherDialog.VoucherCallback() {

			@Override
			public void onConfirm(final Activity parent) {
				parent.finish();
			}

		};
		VoucherDialog.showVoucherWithCallback(this, getString(R.string.txt_congratulations),
			getString(R.string.message_success_register), true, callback).show();
	}

	/**
	 * Leaving this method empty turns the back key into a no-op.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help_start, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_help:
				final Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				return true;
			// Unlike the help item, the fleet item also finishes this activity after starting the
			// fleet help screen.
			case R.id.action_fleet:
				final Intent fleetIntent = new Intent(this, FleetHelpActivity.class);
				startActivity(fleetIntent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Cleans up in the reverse of onResume: it closes the loading dialog, unregisters the receiver
	 * and stops the timeout polling. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException, so this relies on onResume having run first.
	 */
	@Override
	public void onPause() {
		// Dismiss any leftover dialogs
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		unregisterReceiver(resultReceiver);

		if (handler != null) {
			handler.removeCallbacks(timeoutChecker);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		final AppPreferences preferences = new AppPreferences(getApplicationContext());
		// finish() does not return from this method, so the receiver is still registered below,
		// which keeps the unregister in onPause matched.
		if (!preferences.getRegisterCode().equals("")) {
			finish();
		}
		// From API 33 (TIRAMISU) a runtime receiver can be flagged RECEIVER_NOT_EXPORTED, which
		// keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(resultReceiver, new IntentFilter("CHALLENGE_INTENT_FILTER"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resultReceiver, new IntentFilter("CHALLENGE_INTENT_FILTER"));
		}
		// Clears notification 1302 whenever the screen comes back to the foreground.
		final ChallengeNotifier challengeNotifier = new ChallengeNotifier(getApplicationContext());
		challengeNotifier.cancel(1302);
		if (preferences.isFirstTime()) {
			final Intent help = new Intent(getApplicationContext(), StartHelpActivity.class);
			startActivity(help);
		}

		if (preferences.getGcmKey().equals("")) {
			showGcmRegisterPrompt();
		}

		// When no matching code is waiting, the loading state is restored if the register task is
		// running or a request is less than 300000 ms old. For example, a request made 120000 ms
		// ago shows the dialog, and timeoutChecker ends it 180000 ms later.
		if (!tryHandleSmsCodeReceived()) {
			final long smsRequestTime = preferences.getChallengeSmsCodeRequested();
			long now = System.currentTimeMillis();
			// With a stored time of 0 this difference is the current epoch time, so the loading
			// dialog is then shown only while RegisterTask.isRunning is true.
			long timeSinceRequest = now - preferences.getChallengeSmsCodeRequested();
			if (RegisterTask.isRunning || timeSinceRequest < 300000) {
				showLoading(getString(R.string.message_loading_sms_send));
			}
		}
		super.onResume();
	}

	/**
	 * Confirming the prompt opens GcmRegisterActivity, and this screen stays open underneath it.
	 */
	public void showGcmRegisterPrompt() {
		final VoucherDialog.VoucherCallback callback = new VoucherDialog.VoucherCallback() {

			@Override
			public void onConfirm(final Activity parent) {
				parent.startActivity(new Intent(parent.getApplicationContext(), GcmRegisterActivity.class));
			}

		};
		VoucherDialog.createVoucherDialog(this,
			getString(R.string.txt_attention), getString(R.string.message_set_gcm),
			getString(R.string.txt_ok), false, false, callback).show();
	}

	/**
	 * Chooses the voucher variant from the redirect flag. Every call in this class passes false
	 * for both persistent and redirect.
	 */
	public void showMessageDialog(final String title, final String text, final boolean persistent, final boolean redirect) {
		// The redirect variant starts MainActivity as a new task and finishes the dialog's parent
		// activity.
		if (redirect) {
			final VoucherDialog.VoucherCallback callback = new VoucherDialog.VoucherCallback() {

				@Override
				public void onConfirm(final Activity parent) {
					// Restart the app
					final Intent intent = new Intent(parent.getApplicationContext(), MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					parent.startActivity(intent);
					parent.finish();
				}

			};
			VoucherDialog.showVoucherWithCallback(this, title, text, persistent, callback).show();
		} else {
			VoucherDialog.showVoucher(this, title, text, persistent).show();
		}
	}

	// Show loading dialog
	public final void showLoading(final String message) {
		// The dialog cannot be cancelled by the user, so it stays until dismissLoading or onPause
		// closes it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Running the checker directly performs the first check at once and then schedules the 500
		// ms polling on the new handler.
		handler = new Handler();
		timeoutChecker.run();
	}

	// Dismiss the loading dialog
	public static void dismissLoading(final RegisterChallengeActivity activity) {
		// Clearing the field after dismissing lets onPause and later calls see that no dialog is
		// open.
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
}

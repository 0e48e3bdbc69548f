/*
 * Shows a read-only settings row whose summary, enabled state and tap action all depend on its
 * preference key and on values stored in AppPreferences. Each constructor runs configureSummary
 * and then configureIntent, and that order matters. configureSummary disables the row first and
 * re-enables only the keys whose stored data allow it. configureIntent then attaches the intent
 * the framework launches on tap, and for pref_app_version it can disable the row again. onClick
 * handles the notification-permission key itself, so a key matched by neither switch stays
 * disabled, with no summary and no intent.
 */
package com.prinovia.trekken.gui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import app.badge.AppPreferences;

import com.prinovia.trekken.R;
import com.prinovia.trekken.club.gui.RegisterClubActivity;
import com.prinovia.trekken.club.gui.RegisterClubCpfActivity;
import com.prinovia.trekken.gui.UpdateDataActivity;
import com.prinovia.trekken.gui.notifications.NotificationRecieverService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowTextPreference extends EditTextPreference {
    public ShowTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureSummary(context);
        configureIntent(context);

    }

    public ShowTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSummary(context);
        configureIntent(context);
    }

    public ShowTextPreference(Context context) {
        super(context);
        configureSummary(context);
        configureIntent(context);
    }

    /**
     * Picks the tap target from the key: a mail chooser, a browser view, one of the club
     * registration screens, a store page or the update screen. A key must be set before this runs,
     * because a switch on a null String throws NullPointerException; unmatched keys get no intent.
     */
    public final void configureIntent(final Context context){
        switch (getKey()) {
            case "pref_send_email":{
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The contact address is URI-encoded before it goes after the mailto scheme, so
                // characters such as '+' or spaces survive parsing.
                String uriText = "mailto:"+ Uri.encode(context.getString(R.string.email_contact));
                emailIntent.setData(Uri.parse(uriText));
                Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.txt_email));
                setIntent(chooser);
                break;
            }
            case "pref_show_policies":{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/web/privacidade/"));
                setIntent(intent);
                break;
            }
            case "pref_challenge_cpf": {
                Intent intent = new Intent(context, RegisterClubCpfActivity.class);
                setIntent(intent);
                break;
            }
            case "pref_challenge_email":{
                Intent intent = new Intent(context, RegisterClubActivity.class);
                setIntent(intent);
                break;
            }
            // The store link is attached only when local settings are enabled and the stored
            // version string differs from the installed versionName. For example, stored "2.1"
            // against installed "2.0" gives a store intent. In every other case the row is
            // disabled here, overriding the enable done earlier by configureSummary.
            case "pref_app_version":{
                PackageInfo pInfo = null;
                try {
                    AppPreferences preferences = new AppPreferences(context);
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    if (preferences.isLocalSettingsEnabled()) {
                        // The raw preferences field is read directly below, so ensurePreferences
                        // is called before it is touched.
                        preferences.ensurePreferences();
                        String operatorVersion = preferences.preferences.getString("pref_app_version", "");
                        if(!operatorVersion.equals(pInfo.versionName)) {
                            String packageName = context.getPackageName();
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName));
                            setIntent(intent);
                        } else {
                            setEnabled(false);
                        }
                    } else {
                        setEnabled(false);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    setEnabled(false);
                    e.printStackTrace();
                }
                break;
            }
            case "pref_update_google_play":{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                setIntent(intent);
                break;
            }
            case "pref_authorized_last_sync_app_dummy":{
                Intent intent = new Intent(context, UpdateDataActivity.class);
                setIntent(intent);
                break;
            }
        }
    }

    /**
     * Every row starts disabled and is enabled key by key below. setShouldDisableView only
     * controls whether a disabled row is drawn greyed, so disabled rows keep their normal look
     * once a register code exists.
     */
    public final void configureSummary(Context context){
        setEnabled(false);
        AppPreferences preferences = new AppPreferences(context);
        String isCodigo = preferences.getRegisterCode();
        // An empty register code makes all disabled rows look disabled; individual cases below can
        // force this look again when their own data are missing.
        if(isCodigo.equals("")){
            setShouldDisableView(true);
        }else{
            setShouldDisableView(false);
        }
        //Create a summary
        String versionName = "";

        switch (getKey()) {
            // The company name is shown and tappable only when both the name and the token are
            // non-empty; otherwise the row is greyed.
            case "pref_cipa_company_name": {
                if(!preferences.getCipaCompanyName().equals("")
                        && !preferences.getCipaToken().equals("")) {
                    setSummary(preferences.getCipaCompanyName());
                    setEnabled(true);
                }else{
                    setShouldDisableView(true);
                }
                break;
            }
            case "pref_cipa_supervisor_name": {
                // ensurePreferences is called before every direct read of the preferences field,
                // both for the check and again before the summary read.
                preferences.ensurePreferences();
                if (!preferences.preferences.getString("pref_cipa_supervisor_name", "").equals("")
                        && !preferences.getCipaToken().equals("")) {
                    preferences.ensurePreferences();
                    setSummary(preferences.preferences.getString("pref_cipa_supervisor_name", ""));
                    setEnabled(true);
                }else{
                    setShouldDisableView(true);
                }
                break;
            }
            case "pref_company_name": {
                // The company name, name and CPF rows show their stored value when present but are
                // never enabled here, so they cannot be tapped.
                if(!preferences.getCompanyName().equals(""))
                    setSummary(preferences.getCompanyName());
                break;
            }
            case "pref_key_name": {
                if(!preferences.getName().equals(""))
                    setSummary(preferences.getName());
                break;
            }
            case "pref_key_cpf": {
                if (!preferences.getCpf().equals(""))
                    setSummary(preferences.getCpf());
                break;
            }
            case "pref_challenge_phone_number": {
                if (!preferences.getChallengePhoneNumber().equals("")
                        && !preferences.getChallengeToken().equals("")) {
                    setSummary(preferences.getChallengePhoneNumber());
                    setEnabled(true);
                }else{
                    setShouldDisableView(true);
                }
                break;
            }
            case "pref_challenge_email": {
                if(!preferences.getChallengeEmail().equals("")
                    && !preferences.getChallengeToken().equals("")) {
                    setSummary(preferences.getChallengeEmail());
                    setEnabled(true);
                }else{
                    setShouldDisableView(true);
                }
                break;
            }
            case "pref_challenge_cpf": {
                // All four conditions must hold: a challenge CPF, a register code different from
                // the fixed string, a challenge token and a challenge email. If any one fails, the
                // row is greyed and keeps its disabled state.
                if (!preferences.getChallengeCpf().equals("")
                        && !preferences.getRegisterCode().equals("00000000000")
                        && !preferences.getChallengeToken().equals("")
                        && !preferences.getChallengeEmail().equals("")) {
                    setSummary(preferences.getChallengeCpf());
                    setEnabled(true);
                }else{
                    setShouldDisableView(true);
                }
                break;
            }
            case "pref_show_policies": {
                // The policies and email rows are always enabled, whatever is stored.
                setEnabled(true);
                break;
            }
            case "pref_send_email": {
                setEnabled(true);
                break;
            }
            case "pref_app_version": {
                if (!preferences.getRegisterCode().equals("")) {
                    setEnabled(true);
                    try {
                        // If the package lookup fails, versionName stays empty and the summary is
                        // set to "".
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    setSummary(versionName);
                }
                break;
            }

            case "pref_update_google_play": {
                if (!preferences.getRegisterCode().equals("")) {
                    setEnabled(true);
                }
                break;
            }

            case "pref_authorized_last_sync_app_dummy": {
                if (!preferences.getRegisterCode().equals("")) {
                    setEnabled(true);
                    // The value is passed to Date(long), so it is read as milliseconds since the
                    // epoch. Zero or a negative value shows an empty summary instead of a date.
                    long lastSync=preferences.getAuthorizedLastSyncApp();
                    if (lastSync>0){
                        // The pattern gives month/day/year followed by 24-hour hours:minutes,
                        // formatted in the device's default locale and time zone.
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        setSummary(format.format(new Date(lastSync)));
                    }else{
                        setSummary("");
                    }
                }
                break;
            }

            case "pref_notification_permission": {
                // The row is tappable when there is no register code or when local settings are
                // enabled. The summary, however, always reports whether the notification listener
                // is currently on.
                if(!preferences.hasRegisterCode() || preferences.isLocalSettingsEnabled()) {
                    setEnabled(true);
                }
                if (NotificationRecieverService.isNotificationListenerEnabled(context)) {
                    setSummary(context.getString(R.string.txt_enable) + " " + context.getString(R.string.pref_notification_permission_summary_enable));
                } else {
                    setSummary(context.getString(R.string.txt_disable) + " " + context.getString(R.string.pref_notification_permission_summary_disable));
                }
                break;
            }
        }
    }

    // The edit dialog is never opened; other keys rely on the preference's intent.
    @Override
    public void onClick() {
        // The same enable condition as in configureSummary is checked again at click time, because
        // the stored values may have changed since the row was built.
        switch (getKey()) {

            case "pref_notification_permission": {
                AppPreferences preferences = new AppPreferences(getContext());
                if (!preferences.hasRegisterCode() || preferences.isLocalSettingsEnabled()) {
                    // The context is cast to Activity, so this row must be hosted by an Activity
                    // context or the cast throws ClassCastException.
                    NotificationRecieverService.showAccessDialog(getContext(), (Activity) getContext());
                }
                break;
            }
        }

    }
}

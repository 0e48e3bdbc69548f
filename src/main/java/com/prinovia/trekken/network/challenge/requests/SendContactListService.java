package com.prinovia.trekken.network.challenge.requests;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import app.challenge.WorkScheduler;
import app.contacts.db.ContactDao;
import app.contacts.db.ContactsUtil;
import app.server.request.ContactsRequest2;
import app.server.request.ServerRequest;
import app.update.UploadTask;

import com.prinovia.trekken.network.challenge.service.UploadGCMChallengeService;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;

/**
 * Brings the contact table up to date with the phone's address book (ContactDao.syncContacts) and
 * queues the new or changed numbers for the server (ContactsRequest2, "contact"), so it can tell
 * which contacts use the app.
 */
public class SendContactListService extends IntentService
{
    public SendContactListService()
    {
        super("SendContactListService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // ChallengeFragment asks for the permission, but starts this service without waiting
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;

        Cursor phones = ContactsUtil.queryPhoneContacts(getApplicationContext());
        ContactDao contactDao = new ContactDao(getApplicationContext());
        contactDao.openWritable();
        try
        {
            // syncContacts reads the first phone row without checking it
            if (phones.getCount() > 0)
            {
                List<String> newPhones = contactDao.syncContacts(phones).get(0);
                if (!newPhones.isEmpty())
                {
                    ServerRequest request = new ContactsRequest2(getApplicationContext(), newPhones.toArray(new String[0]));
                    // Priority 1 sends it before the "return_contact" poll queued next to it (0)
                    UploadTask.insertRecord(getApplicationContext(), ContactsRequest2.class.toString(), request.getBody(), 1);
                    WorkScheduler.enqueueWork(getApplicationContext(), UploadGCMChallengeService.class);
                }
            }
        }
        catch (SQLException | JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            phones.close();
            contactDao.close();
            contactDao.closeDatabase();
        }
    }
}

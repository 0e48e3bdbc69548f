package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.network.error.NetworkException;
import app.server.request.CachedPartnerRequest;
import app.server.request.ClubDiscountRequest;
import app.server.request.ClubListRequest;
import app.server.request.ContactRequest;
import app.server.request.ContactsRequest;
import app.server.request.ContactsRequest2;
import app.server.request.DiscountClubRequest;
import app.server.request.DrivingDataRequest;
import app.server.request.IncidentRequest;
import app.server.request.IncidentUpdateRequest;
import app.server.request.KeyRequest;
import app.server.request.MaxSpeedRequest;
import app.server.request.MessageRequest;
import app.server.request.MessageRequest2;
import app.server.request.NearbyRequest;
import app.server.request.ProfileRequest;
import app.server.request.RankingRequest;
import app.server.request.RefreshCipaRequest;
import app.server.request.RemoveCipaRequest;
import app.server.request.ScoreUpdateRequest;
import app.server.request.ServerRequest;
import app.server.request.StopDataRequest;
import app.server.request.TripReportRequest;
import app.update.UploadTask;

import java.sql.SQLException;

import org.json.JSONException;

/**
 * Sends the queued challenge requests. They share the upload queue (Upload.db) with the business
 * records, and UploadTask.uploadPending hands each challenge record to send below. Started with
 * startService by the challenge and club screens and by InternetBroadcastReceiver; it stops
 * itself once the queue is drained or an upload fails.
 */
public class UploadChallengeService extends IntentService
{
    /**
     * Requests without a send method of their own are posted here, the address KeyRequest uses.
     */
    public static final String IN_REQUESTS_URL = "https://server.example/door/in/requests";

    public UploadChallengeService()
    {
        super("Upload Challenge");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        uploadPending(getApplicationContext());
    }

    /**
     * Drains the queue unless another drain is running. UploadTask.isRunning is true meanwhile;
     * a record that fails stays queued for the next run.
     */
    public static void uploadPending(Context context)
    {
        synchronized (UploadChallengeService.class)
        {
            if (UploadTask.isRunning)
                return;
            UploadTask.isRunning = true;
        }
        try
        {
            UploadTask.uploadPending(context);
        }
        catch (NetworkException | SQLException | JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            UploadTask.isRunning = false;
        }
    }

    /**
     * Rebuilds a queued challenge request from its type (the class name) and body, and sends it
     * with its own method. Returns the HTTP code, or 400 when the type is no challenge request.
     */
    public static int send(Context context, String type, String body) throws JSONException, NetworkException
    {
        if (KeyRequest.class.toString().equals(type))
            return new KeyRequest(context, body).submit();
        if (ContactsRequest.class.toString().equals(type))
            return new ContactsRequest(context, body).submit();
        if (ContactRequest.class.toString().equals(type))
            return new ContactRequest(context, body).submit();
        if (MessageRequest.class.toString().equals(type))
            // No TextToSpeech here: voice messages are stored but not spoken
            return new MessageRequest(context, body, null).submit();
        if (DrivingDataRequest.class.toString().equals(type))
            return new DrivingDataRequest(context, body).submit();
        if (MaxSpeedRequest.class.toString().equals(type))
            return new MaxSpeedRequest(context, body).submit();
        if (ClubDiscountRequest.class.toString().equals(type))
            return new ClubDiscountRequest(context, body).submit();
        if (RankingRequest.class.toString().equals(type))
            return new RankingRequest(context, body).updateRanking();
        if (ClubListRequest.class.toString().equals(type))
            return new ClubListRequest(context, body).sendCachedClubs();
        if (CachedPartnerRequest.class.toString().equals(type))
            return new CachedPartnerRequest(context, body).syncCache();
        if (ContactsRequest2.class.toString().equals(type))
            return new ContactsRequest2(context, body).sendContacts();
        if (RefreshCipaRequest.class.toString().equals(type))
            return new RefreshCipaRequest(context, body).refreshCipa();
        if (RemoveCipaRequest.class.toString().equals(type))
            return new RemoveCipaRequest(context, body).removeCipa();

        ServerRequest request;
        if (DiscountClubRequest.class.toString().equals(type))
            request = new DiscountClubRequest(context, body);
        else if (MessageRequest2.class.toString().equals(type))
            request = new MessageRequest2(context, body);
        else if (IncidentRequest.class.toString().equals(type))
            request = new IncidentRequest(context, body);
        else if (IncidentUpdateRequest.class.toString().equals(type))
            request = new IncidentUpdateRequest(context, body);
        else if (NearbyRequest.class.toString().equals(type))
            request = new NearbyRequest(context, body);
        else if (ProfileRequest.class.toString().equals(type))
            request = new ProfileRequest(context, body);
        else if (TripReportRequest.class.toString().equals(type))
            request = new TripReportRequest(context, body);
        else if (ScoreUpdateRequest.class.toString().equals(type))
            request = new ScoreUpdateRequest(context, body);
        else if (StopDataRequest.class.toString().equals(type))
            request = new StopDataRequest(context, body);
        else
            return 400;

        request.url = IN_REQUESTS_URL;
        return request.send();
    }
}

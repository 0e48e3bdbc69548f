package com.prinovia.trekken.network.challenge.service;

import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * The scheduled variant of UploadChallengeService: WorkScheduler.enqueueWork runs it as a job, so
 * the queue is also sent when the app is in the background.
 */
public class UploadGCMChallengeService extends JobIntentService
{
    @Override
    public void onHandleWork(Intent intent)
    {
        UploadChallengeService.uploadPending(getApplicationContext());
    }
}

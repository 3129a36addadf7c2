/*
 * Arms the stored adhans again once the device has booted, since a reboot clears every alarm.
 */
package com.drarolia.islamiccalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED and hands over to {@link AdhanScheduler#rescheduleFromStore}, which arms
 * the stored future adhans without the app being opened.
 */
public class AdhanBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent in) {
        AdhanScheduler.rescheduleFromStore(context);
    }
}

/*
 * Posts alert notifications and temporarily loosens the device's silence settings so they are
 * heard. Two persisted flags decide whether notifyAlert first lifts Do Not Disturb and whether it
 * forces the ringer and notification volume up. Each override saves the prior state and, given a
 * duration, posts a delayed Handler task to put it back. The DND and volume restores only act if
 * the setting still holds the value the override wrote, so a change the user made in between is
 * kept. A null duration leaves the override in place.
 */
package de.bradalor.mobile.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import de.bradalor.mobile.preferences.PreferencesHelper;

public final class NotificationUtil {
    public static void notifyAlert(Context context, Notification notificationAlert) {
        // DND is handled first because while it is on, the ringer and volume changes below can
        // throw SecurityException and are then skipped.
        if (isDndOverridden(context)){
            // Override dnd for 10 seconds
            NotificationUtil.overrideDnd(context, 10);
        }

        if(isRingOnMuteSet(context)) {
            NotificationUtil.forceRingerOn(context, 10); /* turn ringer on for 10 seconds if silent */
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting under the fixed ALERT_ID replaces any earlier alert instead of stacking a second
        // one.
        notificationManager.notify(NotificationIds.ALERT_ID, notificationAlert);
    }

    /**
     * turns on ringer mode for given time period
     * @param timeInSeconds
     */
    public static void forceRingerOn(Context context, Integer timeInSeconds) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int oldRingerMode = am.getRingerMode();
        // When the ringer is already normal it is not touched and no restore is scheduled, but the
        // volume is still forced up.
        if (oldRingerMode != AudioManager.RINGER_MODE_NORMAL){
            try {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } catch(SecurityException ex) {
                Log.i("NotificationUtil", "DND is on, can not change ringer mode");
                // If the ringer cannot be changed, the volume is left alone as well.
                return;
            }
        }

        // Passes the same duration, so volume and ringer are restored on the same schedule.
        forceVolumeUp(context, timeInSeconds);

        if(timeInSeconds == null) {
            return;
        }

        /**
         * Turn off after time period
         **/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // Restores the saved mode whenever it was changed earlier, without checking
                    // the current mode first.
                    if (oldRingerMode != AudioManager.RINGER_MODE_NORMAL){
                        am.setRingerMode(oldRingerMode);
                    }
                } catch(SecurityException ex) {
                    Log.i("NotificationUtil", "DND is on, can not change ringer mode");
                }
            }
        }, timeInSeconds * 1000);
    }

    /**
     * Force notification volume to 50% if it is muted
     * @param timeInSeconds
     */
    private static void forceVolumeUp(Context context, Integer timeInSeconds) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        final int oldValue = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // Half the stream maximum, truncated: a maximum of 7 gives 3.5, stored as 3.
        final int newMaxVolume = (int) (am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 0.5);

        // Any nonzero volume is left as it is, and no restore is scheduled.
        if(oldValue > 0) {
            return;
        }

        try {
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, newMaxVolume, 0);
        } catch (SecurityException ex) {
            Log.i("NotificationUtil", "DND is on, can not change volume");
            return;
        }

        if(timeInSeconds == null) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Restores only if the volume is still at the forced value, so an adjustment
                    // made during the window survives.
                    if(am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == newMaxVolume) {
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldValue, 0);
                    }
                } catch (SecurityException ex) {
                    Log.i("NotificationUtil", "DND is on, can not change volume");
                }
            }
        }, timeInSeconds * 1000);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationId);
    }

    public static void overrideDnd(Context context, Integer timeInSeconds) {
        // Android before 6.0 (API 23) has no notification policy, so there is no DND to override.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // setInterruptionFilter needs notification policy access, so without it nothing is
        // changed.
        if (!notificationManager.isNotificationPolicyAccessGranted()){
            return;
        }

        // Saves the active filter, for example priority-only or none, so the delayed task can put
        // it back.
        final int filter = notificationManager.getCurrentInterruptionFilter();
        if (filter == NotificationManager.INTERRUPTION_FILTER_ALL){
            return;// not in DND
        }

        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        if(timeInSeconds == null) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Puts the saved filter back only if nobody changed the filter away from ALL in
                // the meantime.
                if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL){
                    notificationManager.setInterruptionFilter(filter);
                }
            }
        }, timeInSeconds * 1000);

    }

    public static void setDndOverridden(Context context, Boolean overridden) {
        SharedPreferences.Editor pref = PreferencesHelper.getEditor(context);

        if(overridden != null) {
            pref.putBoolean("dnd_overridden", overridden);
        } else {
            pref.remove("dnd_overridden");
        }

        // commit writes synchronously, so a following isDndOverridden call sees the new value.
        pref.commit();
    }

    public static boolean isDndOverridden(Context context) {
        SharedPreferences prefs = PreferencesHelper.getPreferences(context);
        // A missing key reads as false, so both features stay off until set.
        return prefs.getBoolean("dnd_overridden", false);
    }

    public static void setRingOnMute(Context context, Boolean ringOnMute) {
        SharedPreferences.Editor pref = PreferencesHelper.getEditor(context);

        if(ringOnMute != null) {
            pref.putBoolean("ring_on_mute_set", ringOnMute);
        } else {
            pref.remove("ring_on_mute_set");
        }

        pref.commit();
    }

    public static boolean isRingOnMuteSet(Context context) {
        SharedPreferences prefs = PreferencesHelper.getPreferences(context);
        return prefs.getBoolean("ring_on_mute_set", false);
    }

    public static Uri getRawSoundUri(Context context, String soundFileNameInRawFolder) {
        String uri = "android.resource://" + context.getPackageName() + "/raw/" + soundFileNameInRawFolder;
        return Uri.parse(uri);
    }
}

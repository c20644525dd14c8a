/*
 * Shows one ongoing, low-priority progress notification for a data backup, lets callers move its
 * bar, and then removes it. initializeNotification must run first: it builds the shared builder,
 * gets the manager and posts the notification at 0 of 100. updateNotification then re-posts the
 * same builder under the same id, so the system replaces the shown notification instead of adding
 * another.
 */
package com.fenbetec.notificaitonManager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fenbetec.R

class SBCNotificationManger(private val context: Context) {

    /**
     * Stays null until initializeNotification runs, so update and clear calls made before that do
     * nothing.
     */
    private var notificationManagerCompat: NotificationManagerCompat? = null
    private lateinit var builder: NotificationCompat.Builder

    companion object{
        private const val NOTIFICATION_ID = 2
        private const val PROGRESS_CURRENT = 0
        private const val PROGRESS_MAX = 100
    }

    fun initializeNotification(){
        builder = NotificationCompat.Builder(context, "com.fenbetec.channelId")
            .setContentTitle("Backing up your data...")
            .setSmallIcon(R.drawable.ic_sync_camera_small)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)

        notificationManagerCompat = NotificationManagerCompat.from(context)
        notificationManagerCompat?.let{
            // Notification channels exist only from API 26, and there the channel must be
            // registered before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            }
            builder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false)

            it.notify(NOTIFICATION_ID, builder.build())
        }}

    fun updateNotification(progress: Int){
        // builder is assigned before this manager in initializeNotification, so this guard also
        // keeps the lateinit builder from being read uninitialised.
        notificationManagerCompat?.let{
            // With a max of 100, a call with 40 draws the bar 40% full; false keeps the bar
            // determinate.
            builder.setProgress(PROGRESS_MAX, progress, false)

            it.notify(NOTIFICATION_ID, builder.build())
        }
    }

    fun clearNotification(){
        notificationManagerCompat?.let{
            // cancelAll removes every notification this app has posted, not only the one with
            // NOTIFICATION_ID.
            it.cancelAll()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val name = "FenbeTec"
        val descriptionText = "com.fenbetec.channelId"
        val importance = NotificationManager.IMPORTANCE_LOW
        // The first argument is the channel id, and it matches the id given to the builder so that
        // posts land in this channel.
        val channel = NotificationChannel(descriptionText, name, importance).apply {
            this.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            this.enableVibration(true)
            this.vibrationPattern = longArrayOf(100, 100, 100, 100)
        }
        // Register the channel with the system
        val notificationManager: NotificationManager =
            this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

}

/*
 * Keeps a foreground service running while ShellDownloader has pending or running tasks, and shows
 * one notification with their combined progress. Callers go through updateService, which starts
 * the service when any task is active and stops it otherwise. Each start creates the channel on
 * Android O and later, promotes the service to foreground with notification id 7, and starts a
 * main-thread loop that refreshes that notification every two seconds. onDestroy ends the loop.
 * The notification reads the shared task map each time it is built.
 */
package app.shell

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlin.math.max

class DownloadService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each run, so the refresh repeats until its callbacks are removed.
     */
    private val notificationUpdater = object : Runnable {
        override fun run() {
            val nm = getSystemService(NotificationManager::class.java)
            // Reuses id 7 from startForeground, so it replaces the foreground notification instead
            // of adding a second one.
            nm?.notify(7, createNotification())
            handler.postDelayed(this, 2_000)
        }
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null) {
                nm.createNotificationChannel(
                    NotificationChannel("downloads", "Downloads",
                        NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
        ServiceCompat.startForeground(
            this, 7, createNotification(),
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                else -> 0
            }
        )
        // Clears any pending refresh first, so repeated start commands keep a single loop instead
        // of stacking several.
        handler.removeCallbacks(notificationUpdater)
        handler.postDelayed(notificationUpdater, 2_000)
        // The system will not recreate the service after killing it, so updateService must start
        // it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(notificationUpdater)
        super.onDestroy()
    }

    /**
     * Called when the system reports that the foreground time limit has run out; the service stops
     * instead of staying in the foreground.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    private fun createNotification(): Notification {
        val active = ShellDownloader.tasks.values.filter { it.status == "pending" || it.status == "running" }
        // Unknown sizes (negative totals) count as zero. If every total is unknown, totalSize is 0
        // and the progress bar becomes indeterminate.
        val totalSize = active.sumOf { max(it.total, 0L) }
        val totalDownloaded = if (totalSize > 0) active.sumOf { if (it.total >= 0) it.downloaded.get() else 0L } else 0L
        // Example: totals 200 and 300 with 125 bytes downloaded give 125 * 100 / 500 = 25 percent.
        val percent = if (totalSize > 0) (totalDownloaded * 100 / totalSize).toInt() else 0

        return NotificationCompat.Builder(this, "downloads")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (active.size > 1) "Downloading ${active.size} videos" else "Downloading video")
            .setProgress(100, percent, totalSize <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        fun updateService(ctx: Context) {
            val hasActive = ShellDownloader.tasks.values.any {
                it.status == "pending" || it.status == "running"
            }
            val si = Intent(ctx, DownloadService::class.java)
            // Both the check and the notification look only at pending and running tasks, so
            // finished or failed tasks never keep the service alive.
            if (hasActive) {
                ContextCompat.startForegroundService(ctx, si)
            } else {
                ctx.stopService(si)
            }
        }
    }
}

/*
 * Runs a scheduled job that sets the AppContext singleton, then on a worker thread asks AppApi
 * whether there are feed updates and, if so, posts a low-priority notification that opens
 * MainActivity. The job reports itself finished without rescheduling once the thread completes.
 */
package jp.co.calnetro.chararu

import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import jp.co.calnetro.chararu.api.AppApi

class AppJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        AppContext.onCreateApplication(this)

        // The network call runs off the main thread; returning true below tells the scheduler the
        // job is still running until jobFinished is called.
        Thread {
            val api = AppApi()

            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // The fixed request code 0 with FLAG_ONE_SHOT means this intent can be sent only once.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            if (api.fetchFeedNotifications()) {
                val builder = NotificationCompat.Builder(this, MainActivity.feedUpdateChannelId)
                builder.setSmallIcon(R.mipmap.notification)
                builder.setContentTitle(getString(R.string.feed_update_content_title))
                builder.setContentIntent(pendingIntent)
                builder.setAutoCancel(true)
                builder.priority = NotificationCompat.PRIORITY_MIN

                // The fixed id 1 makes each new feed notification replace the previous one.
                with(NotificationManagerCompat.from(this)) {
                    // notificationId is a unique int for each notification that you must define
                    notify(1, builder.build())
                }
            }

            // Passing false asks the scheduler not to reschedule this run.
            jobFinished(params, false)
        }.start()

        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        jobFinished(params, false)
        // Returning false means a stopped job is not retried.
        return false
    }
}

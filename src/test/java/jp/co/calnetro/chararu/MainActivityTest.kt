package jp.co.calnetro.chararu

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun launchLoadsTheWebAppAndSchedulesTheFeedCheck() {
        val activity = launch(Intent(app, MainActivity::class.java))

        assertEquals("https://app.example", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(MainActivity.userAgent, activity.webView.settings.userAgentString)
        assertTrue(activity.bridge.requestOriginalUserAgent().isNotEmpty())
        assertNotEquals(MainActivity.userAgent, activity.bridge.requestOriginalUserAgent())

        val notificationManager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notificationManager.getNotificationChannel("NOTIFICATION_FEED_UPDATE"))
        assertNotNull(notificationManager.getNotificationChannel("REMOTE_NOTIFICATION"))

        val jobScheduler = app.getSystemService(JobScheduler::class.java)
        val job = jobScheduler.getPendingJob(1)!!
        assertEquals(AppJobService::class.java.name, job.service.className)
        assertEquals(60 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)

        activity.cancelJob()
        assertTrue(jobScheduler.allPendingJobs.isEmpty())
    }
}

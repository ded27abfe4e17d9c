/*
 * Checks the audio service through a fresh Host per test, whose construction has already launched
 * the activity. Most assertions compare the line press returns, cut at its first comma so only the
 * track and playing state remain. The tests cover the idle start, button order with wrap-around
 * and track end, a loading and then failing stream, and the notification's text, content Intent
 * and actions.
 */
package com.beldalio.podquest

import android.app.Notification
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private val host = Host()
    private val tracks = host.tracks

    /**
     * "url playing, notification: text" becomes "url playing".
     */
    private fun state(press: String) = host.press(press).substringBefore(",")

    @Test
    fun openingStartsTheServiceIdle() {
        // Only peeks, so deliver below still gets this Intent.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
        assertEquals(AudioPlayerService::class.java.name, intent.component!!.className)
        assertNull(intent.getStringExtra("action"))
        host.deliver()
        // Starting without an action only creates the player; nothing is prepared.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(host.player).state)
    }

    @Test
    fun buttonsPlayPauseAndMoveThroughTheListWrappingAndTheEndPlaysTheNext() {
        // With two tracks, next from the last and previous from the first wrap around, and the end
        // of track 1 moves on to track 0.
        val expected = listOf(
            "play" to "${tracks[0]} playing", "next" to "${tracks[1]} playing", "next" to "${tracks[0]} playing",
            "previous" to "${tracks[1]} playing", "pause" to "${tracks[1]} not playing",
            "play" to "${tracks[1]} playing", "end" to "${tracks[0]} playing"
        )
        // The press name is the failure message.
        expected.forEach { (press, after) -> assertEquals(press, after, state(press)) }
        shadowOf(host.player).setCurrentPosition(1000)
        // Pausing and playing again resumes at the 1000 ms set above instead of restarting.
        listOf("pause", "play").forEach { host.press(it) }
        assertEquals(1000, host.player.currentPosition)
    }

    @Test
    fun playReturnsWhileTheStreamLoadsAndAFailedStreamStaysStopped() {
        // Re-registers the first stream with -1 in place of 0; play then leaves it not playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tracks[0]), ShadowMediaPlayer.MediaInfo(Host.DURATION, -1))
        assertEquals("${tracks[0]} not playing", state("play"))
        // An I/O error while loading leaves the player stopped, and even a whole track's time
        // later there is no notification.
        shadowOf(host.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals("${tracks[0]} not playing, notification: none", host.press("end"))
    }

    @Test
    fun notificationShowsTheTrackOpensTheAppAndItsActionsCommandTheService() {
        host.press("play")
        val notification = host.notification!!
        assertEquals("Track: ${tracks[0]}", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainAudioActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(notification.actions.all { shadowOf(it.actionIntent).isImmutable })
        // Action names are "notification-" plus the lowercased title.
        assertEquals("${tracks[1]} playing", state("notification-next"))
        assertEquals("${tracks[1]} not playing", state("notification-pause"))
        assertEquals("${tracks[0]} playing", state("notification-previous"))
    }
}

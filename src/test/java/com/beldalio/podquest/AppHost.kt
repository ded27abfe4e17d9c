/*
 * Drives the app under Robolectric the way a user and Android would together. Host registers fake
 * streams, launches MainAudioActivity, and after each press hands every Intent the app started to
 * one AudioPlayerService controller. press takes a button, a notification action or "end", then
 * calls deliver so the service acts before the state is read from the most recently created
 * MediaPlayer and the last foreground notification. AppHost's run reads the comma-separated press
 * property and prints one such state line per name.
 */
package com.beldalio.podquest

import android.app.Notification
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Button
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The app's start in its host, Robolectric: presses what -Dpress names and prints a line after each. */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val host = Host()
        // Blank entries are dropped, so an unset property or a trailing comma presses nothing.
        System.getProperty("press", "").split(',').filter { it.isNotBlank() }.forEach { println("$it: ${host.press(it)}") }
    }
}

/** Does Android's part: launches the app and delivers every started Intent to one AudioPlayerService. */
class Host {
    val tracks = (1..2).map { "https://www.example.com/audio$it.mp3" }
    lateinit var player: MediaPlayer
    /**
     * Built from the first delivered Intent and reused after that, so every later Intent reaches
     * the same service.
     */
    private var service: ServiceController<AudioPlayerService>? = null
    /**
     * Each startCommand gets the next id: 1, 2, 3 and so on.
     */
    private var startId = 0

    init {
        // No network here: the streams are registered with ShadowMediaPlayer.
        tracks.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(DURATION, 0)) }
        // Keeps the last MediaPlayer created; press reads it, so reading it before any is created
        // throws.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    /**
     * Runs after init, since initializers run in declaration order, so the streams and listener
     * exist when setup() brings up the activity.
     */
    val activity: MainAudioActivity = Robolectric.buildActivity(MainAudioActivity::class.java).setup().get()

    /**
     * Null until deliver has built the service, or while it has posted no foreground notification.
     */
    val notification: Notification? get() = service?.let { shadowOf(it.get()).lastForegroundNotification }

    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Drains the queue and returns once it is empty, so Intents started while one is
            // handled are delivered too.
            val intent = app.nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(AudioPlayerService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun press(name: String): String {
        val button = mapOf("play" to R.id.button_play, "pause" to R.id.button_pause, "next" to R.id.button_next, "previous" to R.id.button_previous)[name]
        when {
            button != null -> activity.findViewById<Button>(button).performClick()
            // Advances the main looper by a whole track, 60000 ms, so a track playing from its
            // start reaches its end.
            name == "end" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION.toLong()))
            else -> notification!!.actions.first { "notification-" + it.title.toString().lowercase() == name }.actionIntent.send()
        }
        // Intents sent by the click or action are handled here, before the state below is read.
        deliver()
        // Null if the player's source is none of the tracks, and then printed as "null".
        val url = tracks.find { DataSource.toDataSource(it) == shadowOf(player).dataSource }
        val text = notification?.extras?.getCharSequence(Notification.EXTRA_TEXT) ?: "none"
        return "$url ${if (player.isPlaying) "playing" else "not playing"}, notification: $text"
    }

    companion object {
        const val DURATION = 60_000
    }
}

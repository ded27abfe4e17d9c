/*
 * Streams a fixed list of URLs through one MediaPlayer in a service that is controlled by "action"
 * string extras on start intents. onStartCommand sends each action to play, pause, next or
 * previous. Next and previous wrap the index and reset the player before playTrack prepares the
 * new source asynchronously. The prepared listener starts playback and posts the foreground
 * notification, whose buttons send the same action intents back here, while the completion
 * listener advances to the next track. The paused flag tells playTrack whether to resume in place
 * or prepare afresh.
 */
package com.beldalio.podquest

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import androidx.core.app.NotificationCompat

class AudioPlayerService : Service() {

    /**
     * Created in onCreate and released in onDestroy, so every control method depends on onCreate
     * having run first.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Kept within 0 until tracks.size by the modulo in playNextTrack and playPreviousTrack.
     */
    private var currentTrackIndex: Int = 0
    /**
     * Set only when pauseTrack pauses a playing stream, and cleared on resume or on a change of
     * track.
     */
    private var paused = false
    private val CHANNEL_ID = "AudioPlayerChannel"
    private val tracks = listOf(
        "https://www.example.com/audio1.mp3",
        "https://www.example.com/audio2.mp3"     )

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()

        mediaPlayer = MediaPlayer().apply {
            // Because next wraps around, the list loops without end.
            setOnCompletionListener {
                playNextTrack()
            }
            setOnPreparedListener {
                start()
                // Runs each time a track becomes prepared, so the notification text follows the
                // current index.
                showNotification()
            }
            // A failed stream stops instead of counting as played.
            setOnErrorListener { _, _, _ -> true }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or unknown action does nothing, which is what the activity's first plain
        // startService relies on.
        when (intent?.getStringExtra("action")) {
            "play" -> playTrack()
            "pause" -> pauseTrack()
            "next" -> playNextTrack()
            "previous" -> playPreviousTrack()
        }
        return START_STICKY
    }

    private fun playTrack() {
        // Resuming keeps the paused stream's position instead of preparing it again.
        if (paused) {
            paused = false
            mediaPlayer.start()
        } else if (!mediaPlayer.isPlaying) {
            // Returns the player to the idle state, which setDataSource needs.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(tracks[currentTrackIndex])
            // prepareAsync() returns at once; the prepared listener starts the stream when it is ready.
            mediaPlayer.prepareAsync()
        }
    }

    private fun pauseTrack() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            paused = true
        }
    }

    private fun playNextTrack() {
        // With two tracks, index 1 becomes (1 + 1) % 2 = 0.
        currentTrackIndex = (currentTrackIndex + 1) % tracks.size
        mediaPlayer.reset()
        // Cleared so that playTrack prepares the new source instead of resuming the old stream.
        paused = false
        playTrack()
    }

    private fun playPreviousTrack() {
        // Adding tracks.size keeps the left side non-negative: from index 0 with two tracks, (0 -
        // 1 + 2) % 2 = 1.
        currentTrackIndex = (currentTrackIndex - 1 + tracks.size) % tracks.size
        mediaPlayer.reset()
        paused = false
        playTrack()
    }

    private fun showNotification() {
        val intent = Intent(this, MainAudioActivity::class.java)
        // Tapping the notification body opens the activity.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Playing Audio")
            .setContentText("Track: ${tracks[currentTrackIndex]}")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .addAction(
                R.mipmap.ic_launcher,
                "Previous",
                getPendingIntent("previous")
            )
            .addAction(
                R.mipmap.ic_launcher,
                "Pause",
                getPendingIntent("pause")
            )
            .addAction(
                R.mipmap.ic_launcher,
                "Next",
                getPendingIntent("next")
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // Reusing id 1 makes each call replace the previous notification.
        startForeground(1, notification)
    }

    /**
     * Builds a service intent that carries the action extra read by onStartCommand.
     */
    private fun getPendingIntent(action: String): PendingIntent {
        val intent = Intent(this, AudioPlayerService::class.java)
        intent.putExtra("action", action)
        // Extras don't make Intents differ, so each action needs a request code of its own.
        return PendingIntent.getService(
            this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotificationChannel() {
        // Created in onCreate, before any notification uses CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Audio Player Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }
}

/*
 * Shows four buttons that forward commands to AudioPlayerService as start intents carrying an
 * "action" extra. The service holds all playback state, and the activity only sends requests to
 * it.
 */
package com.beldalio.podquest

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainAudioActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Starts the service with no action, so its player and notification channel exist before
        // any button is pressed.
        startService(Intent(this, AudioPlayerService::class.java))

        val playButton = findViewById<Button>(R.id.button_play)
        val pauseButton = findViewById<Button>(R.id.button_pause)
        val nextButton = findViewById<Button>(R.id.button_next)
        val previousButton = findViewById<Button>(R.id.button_previous)

        // Each button maps to one action string that onStartCommand recognizes.
        playButton.setOnClickListener {
            playTrack()
        }

        pauseButton.setOnClickListener {
            pauseTrack()
        }

        nextButton.setOnClickListener {
            nextTrack()
        }

        previousButton.setOnClickListener {
            previousTrack()
        }
    }

    /**
     * While the service is running, further startService calls reach the same instance's
     * onStartCommand rather than creating a new service.
     */
    private fun playTrack() {
        val intent = Intent(this, AudioPlayerService::class.java)
        intent.putExtra("action", "play")
        startService(intent)
    }

    private fun pauseTrack() {
        val intent = Intent(this, AudioPlayerService::class.java)
        intent.putExtra("action", "pause")
        startService(intent)
    }

    private fun nextTrack() {
        val intent = Intent(this, AudioPlayerService::class.java)
        intent.putExtra("action", "next")
        startService(intent)
    }

    private fun previousTrack() {
        val intent = Intent(this, AudioPlayerService::class.java)
        intent.putExtra("action", "previous")
        startService(intent)
    }
}

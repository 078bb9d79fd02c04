/*
 * Tests speakRegistered against a local RegisteredVoiceServer that accepts only one token. The
 * tests switch the network between validated and not, and watch three things: the promise outcome,
 * the requests the server answered, and the MP3 files kept under filesDir/registered-voices.
 * Together these show which voice was used: the server's, the cached one, or the local engine.
 */
package com.ixdedor

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SpeakRegisteredTest {
    private val server = RegisteredVoiceServer("jeton-valide")
    private val host = ReactHost().apply { ttsStarted() }
    private val text = "Touche le cercle rouge."

    @After
    fun stopServer() = server.close()

    private fun speakRegistered(token: String = "jeton-valide", text: String = this.text): String? {
        val promise = JsPromise("speakRegistered")
        host.module.speakRegistered(text, "fr-FR", "instruction", server.endpoint, token, promise)
        return host.await(promise)
    }

    /**
     * listFiles returns null until the folder exists, so a test that has cached nothing gets an
     * empty list.
     */
    private fun cached() = File(host.application.filesDir, "registered-voices").listFiles()?.toList().orEmpty()

    @Test
    fun `online, the server's voice is cached and played`() {
        host.online(true)
        assertEquals("registered-network", speakRegistered())
        assertEquals(listOf("$text|instruction|jeton-valide"), server.answered)
        val file = cached().single()
        // For this 23-character text the server sends 417 × 24 = 10 008 bytes, well above the
        // 64-byte check.
        assertTrue(file.name.endsWith(".mp3") && file.length() > 64)
        assertEquals(DataSource.toDataSource(file.absolutePath), host.mediaPlayers.last().dataSource)
        assertTrue(host.mediaPlayers.last().isReallyPlaying)
    }

    @Test
    fun `offline, the cached voice plays, else the local one`() {
        host.online(false)
        // When offline with nothing cached, the call falls back to the local engine.
        assertEquals("android-local", speakRegistered())
        assertEquals(text, shadowOf(host.tts).lastSpokenText)
        host.online(true)
        speakRegistered()
        host.online(false)
        assertEquals("registered-cache", speakRegistered())
        // Only the online call reached the server: the first offline call spoke locally and the
        // last played the cache.
        assertEquals(1, server.answered.size)
    }

    @Test
    fun `a refused token or blank text is rejected unless a voice is cached`() {
        host.online(true)
        assertEquals("TTS_EMPTY: Le texte à lire est vide.", speakRegistered(text = " "))
        assertEquals("TTS_AUTH: La session doit être renouvelée avant de charger la voix.", speakRegistered("jeton-expire"))
        // A 401 answer must leave nothing in the cache.
        assertEquals(emptyList<File>(), cached())
        speakRegistered()
        // Once a voice is cached, it still plays even when the token is refused.
        assertEquals("registered-cache", speakRegistered("jeton-expire"))
    }
}

/*
 * Stand-in for N'kalan's registered-voice server, the app's backend behind `speakRegistered`'s
 * `endpoint`, which can't be had here. Built for the tests and the example only, it listens on
 * 127.0.0.1 with a free port and answers what the module sends: a POST of the JSON {"texte", "usage"}
 * with `Authorization: Bearer <token>`. A wrong token gets 401; otherwise 200 with `audio/mpeg`
 * silence made for the text (one more MPEG frame a character, so a longer text lasts longer).
 */
package com.ixdedor

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class RegisteredVoiceServer(private val token: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val endpoint get() = "http://127.0.0.1:${server.address.port}/voix"
    /** The requests answered with audio, with the token they carried. */
    val answered = mutableListOf<String>()

    init {
        server.createContext("/voix") { exchange ->
            val request = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            val status = when {
                exchange.requestMethod != "POST" -> 405
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
                request == null || !request.has("texte") || !request.has("usage") -> 400
                else -> 200
            }
            if (status == 200) {
                val audio = silence(request!!.getString("texte").length)
                synchronized(answered) { answered += "${request.getString("texte")}|${request.getString("usage")}|$token" }
                exchange.responseHeaders.add("Content-Type", "audio/mpeg")
                exchange.sendResponseHeaders(200, audio.size.toLong())
                exchange.responseBody.write(audio)
            } else {
                exchange.sendResponseHeaders(status, -1)
            }
            exchange.close()
        }
        server.start()
    }

    /** MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono: 417 bytes each, all-zero side info and data. */
    private fun silence(characters: Int) = ByteArray(417 * (characters + 1)).also { audio ->
        for (frame in audio.indices step 417) {
            audio[frame] = 0xFF.toByte()
            audio[frame + 1] = 0xFB.toByte()
            audio[frame + 2] = 0x90.toByte()
            audio[frame + 3] = 0xC0.toByte()
        }
    }

    override fun close() = server.stop(0)
}

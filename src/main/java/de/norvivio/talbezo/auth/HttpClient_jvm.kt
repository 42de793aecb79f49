package de.norvivio.talbezo.auth

import de.norvivio.talbezo.firebase.firebaseSetting
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * With FIREBASE_EMULATOR_HOST (host:port) set, https://HOST/PATH?QUERY is sent to
 * http://host:port/HOST/PATH?QUERY, so a local stand-in can serve every Firebase host.
 */
private fun emulatorRedirect(target: String) = createClientPlugin("EmulatorRedirect") {
    onRequest { request, _ ->
        if (request.url.protocol == URLProtocol.HTTPS) {
            val originalHost = request.url.host
            request.url.protocol = URLProtocol.HTTP
            request.url.host = target.substringBefore(':')
            request.url.port = target.substringAfter(':', "80").toInt()
            request.url.encodedPath = "/$originalHost" + request.url.encodedPath
        }
    }
}

fun createHttpClient(): HttpClient = HttpClient(CIO) {
    install(ContentNegotiation) {
        json(Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        })
    }
    firebaseSetting("FIREBASE_EMULATOR_HOST")?.let { install(emulatorRedirect(it)) }
}

package com.zalroria.kplayer

import java.net.URL

/** With the system property `kplayer.server` set (e.g. http://127.0.0.1:8080), the server calls go to that base instead. */
fun serverUrl(url: String): URL = URL(System.getProperty("kplayer.server")?.let { it.trimEnd('/') + URL(url).path } ?: url)

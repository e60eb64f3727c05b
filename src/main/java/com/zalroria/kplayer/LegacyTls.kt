/*
 * Builds, once per process, an HTTPS socket factory that accepts server chains trusted either by
 * the platform or by a root certificate bundled in raw resources. Every socket it creates is
 * limited to TLSv1.2 and TLSv1.3. initialize must run before configure has any effect, and
 * configure only swaps the factory on HTTPS connections.
 */
package com.zalroria.kplayer

import android.content.Context
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object LegacyTls {
    /**
     * Volatile lets configure read the factory without locking and still see it once initialize
     * has published it.
     */
    @Volatile
    private var factory: SSLSocketFactory? = null

    /**
     * Synchronized together with the null check makes repeated or concurrent calls build the
     * factory only once.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (factory != null) return
        // Passing a null KeyStore selects the platform's default trusted roots.
        val platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        // Loading with nulls creates an empty in-memory store that holds only the bundled root.
        val bundledRoot = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        // use closes the resource stream even if parsing the certificate throws.
        context.resources.openRawResource(R.raw.isrg_root_x1).use { input ->
            bundledRoot.setCertificateEntry(
                "isrg_root_x1", CertificateFactory.getInstance("X.509").generateCertificate(input)
            )
        }
        val bundled = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(bundledRoot) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        // Trusts the system roots first and falls back to the bundled root.
        val trust = object : X509TrustManager {
            // Both sets of issuers are reported, so a handshake may name either as acceptable.
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                platform.acceptedIssuers + bundled.acceptedIssuers
            // Client chains are checked only against platform roots, and the bundled root plays no
            // part.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                platform.checkClientTrusted(chain, authType)
            // Only a CertificateException from the platform check triggers the fallback, and if
            // the bundled check also fails its exception ends the handshake.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = try {
                platform.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                bundled.checkServerTrusted(chain, authType)
            }
        }
        // Null key managers mean no client certificate is offered, and a null random source
        // selects the default one.
        val source = SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(trust), null) }.socketFactory
        // Each createSocket overload delegates to the context's factory and then narrows the
        // protocols on the result.
        factory = object : SSLSocketFactory() {
            override fun getDefaultCipherSuites() = source.defaultCipherSuites
            override fun getSupportedCipherSuites() = source.supportedCipherSuites
            // Unconnected sockets are narrowed too, so sockets connected later get the same limit.
            override fun createSocket() = source.createSocket().secure()
            override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean) =
                source.createSocket(socket, host, port, autoClose).secure()
            override fun createSocket(host: String, port: Int) = source.createSocket(host, port).secure()
            override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
                source.createSocket(host, port, localHost, localPort).secure()
            override fun createSocket(host: InetAddress, port: Int) =
                source.createSocket(host, port).secure()
            override fun createSocket(
                host: InetAddress, port: Int, localHost: InetAddress, localPort: Int
            ) = source.createSocket(host, port, localHost, localPort).secure()
            // Restricts TLS sockets to TLSv1.2 and TLSv1.3.
            private fun Socket.secure() = apply {
                // Filtering the supported list keeps only versions the platform offers: supported
                // TLSv1, TLSv1.1 and TLSv1.2 leaves TLSv1.2 alone, and non-SSL sockets pass
                // through unchanged.
                if (this is SSLSocket) enabledProtocols = supportedProtocols
                    .filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
            }
        }
    }

    fun configure(connection: HttpURLConnection) {
        // Plain HTTP connections, and any call before initialize, leave the connection's default
        // factory in place.
        if (connection is HttpsURLConnection) factory?.let { connection.sslSocketFactory = it }
    }
}

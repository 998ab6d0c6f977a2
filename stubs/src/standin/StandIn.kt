/*
 * Stand-in for the two servers the app talks to, which can't be had here: the water-level site's
 * status API (https://water-level.example/api/status) and the update server
 * (https://updates.example/api/app-version). It serves HTTPS on 127.0.0.1:443 with a certificate
 * for both names that keytool makes when it starts; the JVM reaches it through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts it through -Djavax.net.ssl.trustStore, which names the file
 * the certificate is written to. Each answer is read, per request, from the JSON files that the
 * tester writes in the data folder (-Dstandin.data, default stubs/data): status.json and
 * app-version.json. The status gets siteLoggedIn set from whether the request carries the site's
 * session cookie. A missing file answers 404.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandIn {
    const val SESSION_COOKIE = "session"
    private const val PASSWORD = "standin"

    /** The folder whose JSON files the answers come from. */
    fun dataDir(): File = File(System.getProperty("standin.data", "stubs/data"))

    /** Starts the server once per JVM; later calls, from any class loader, do nothing. */
    @Synchronized
    fun start() {
        if (System.getProperty("standin.running") != null) return
        val store = File(System.getProperty("javax.net.ssl.trustStore", "target/standin/standin.p12"))
        makeCertificate(store)
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(store).use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        val server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        } catch (e: BindException) {
            throw IllegalStateException("port 443 is taken: the stand-in needs it (run as root)", e)
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { handle(it) }
        server.start()
        System.setProperty("standin.running", "true")
    }

    private fun makeCertificate(store: File) {
        store.parentFile?.mkdirs()
        store.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=water-level.example",
            "-ext", "SAN=dns:water-level.example,dns:updates.example",
            "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val body: String? = when {
            host == "water-level.example" && path == "/api/status" ->
                readData("status.json")?.let {
                    JSONObject(it).put("siteLoggedIn", hasSession(exchange)).toString()
                }
            host == "updates.example" && path == "/api/app-version" -> readData("app-version.json")
            else -> null
        }
        val bytes = (body ?: "not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body != null) "application/json" else "text/plain")
        exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun readData(name: String): String? =
        File(dataDir(), name).takeIf { it.isFile }?.readText()

    private fun hasSession(exchange: HttpExchange): Boolean =
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }
            .any { it.size == 2 && it[0] == SESSION_COOKIE && it[1].isNotEmpty() }
}

// Stand-in for the servers GameDay talks to (no library): the viewer's IPTV provider (Xtream player_api.php,
// get.php, xmltv.php and the stream paths), ESPN's feeds (site.api, site.web.api, sports.core.api), the update and
// pricing site, the Gumroad licence check, log upload and walls.json. One JDK HttpServer on the chosen port
// answers every host by its Host header; an HttpsServer with the self-signed
// certificate in data/standin-key.p12 does the same for the hard-coded https hosts (port 443 needs root). The JVM
// that runs the app reaches them with -Djdk.net.hosts.file=data/hosts and -Djavax.net.ssl.trustStore=
// data/standin-trust.p12 (password "standin"). Made-up data from data/*.json; times come from the clock.
// data/sample.{ts,mp4,mkv} are 2-second ffmpeg clips (lavfi testsrc2 32x18 h264, sine aac, srt / mov_text
// subtitles, tagged languages); the key stores were made with keytool (EC P-256, every host as a SAN, 20 years).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StandIn private constructor(
    val data: File,
    private val http: HttpServer,
    private val https: HttpsServer?,
    private val pool: ExecutorService,
) {
    val port: Int get() = http.address.port
    /** The provider address the viewer types. */
    val url: String get() = "http://127.0.0.1:$port"
    val httpsPort: Int? get() = https?.address?.port
    val user = USER
    val pass = PASS

    internal val provider = Provider(data)
    internal val sports = Espn(data)
    internal val site = Site(data)
    init { provider.sports = sports }

    /** Every request seen, as "METHOD host/path?query". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** What log upload received, oldest first. */
    val uploads: List<Site.Upload> get() = site.uploads
    /** The form fields of every licence check. */
    val licenceChecks: List<Map<String, String>> get() = site.licences
    /** The query of every version check ("" when it had none). */
    val versionChecks: List<String> get() = site.versionChecks

    private fun handle(x: HttpExchange) = x.use {
        val r = Req(x)
        requests += "${x.requestMethod} ${r.host}${x.requestURI}"
        try {
            when (r.host) {
                in ESPN -> sports.handle(r)
                in SITE -> site.handle(r)
                else -> provider.handle(r)
            }
        } catch (e: Exception) {
            if (!r.sent) r.send(500, "stand-in failed: $e")
        }
    }

    fun stop() {
        http.stop(0); https?.stop(0); pool.shutdownNow()
    }

    companion object {
        const val USER = "demo"
        const val PASS = "gameday"
        const val STORE_PASSWORD = "standin"
        val ESPN = listOf("site.api.espn.com", "site.web.api.espn.com", "sports.core.api.espn.com")
        val SITE = listOf("gameday-updates.example", "updates.example", "logs.example", "api.gumroad.com")
        /** Every hard-coded host name, all https. */
        val HOSTS = ESPN + SITE

        /** stubs/server/data, looked for from the working folder upwards, or -Dgd.standin.data. */
        fun dataDir(): File = System.getProperty("gd.standin.data")?.let(::File)
            ?: generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/server/data") }
                .firstOrNull { it.isDirectory } ?: error("stubs/server/data not found")

        /** The text of a hosts file that sends every hard-coded host to this machine. */
        fun hostsText(): String = "127.0.0.1 localhost\n" + HOSTS.joinToString("") { "127.0.0.1 $it\n" }

        /** The JVM flags that point a run's hard-coded hosts at the stand-in. */
        fun jvmFlags(data: File = dataDir()): List<String> = listOf(
            "-Djdk.net.hosts.file=${File(data, "hosts").absolutePath}",
            "-Djavax.net.ssl.trustStore=${File(data, "standin-trust.p12").absolutePath}",
            "-Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD",
        )

        /**
         * Starts the stand-in: plain http on [port] (0 picks a free one) for everything, and https on
         * [httpsPort] for the hard-coded hosts when given (443 for the app's own URLs).
         */
        fun start(port: Int = 0, httpsPort: Int? = null, data: File = dataDir()): StandIn {
            // https first: when its port can't be bound nothing else has been opened yet.
            val https = httpsPort?.let { HttpsServer.create(InetSocketAddress("127.0.0.1", it), 64) }
            https?.httpsConfigurator = HttpsConfigurator(tls(File(data, "standin-key.p12")))
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
            val pool = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
            val s = StandIn(data, http, https, pool)
            for (server in listOfNotNull(http, https)) {
                server.executor = pool
                server.createContext("/") { s.handle(it) }
                server.start()
            }
            return s
        }

        /**
         * One stand-in for the whole JVM: the provider on a free port, https on 443 when this JVM may bind it.
         * Surefire runs test classes in two JVMs at once, so while the other one holds 443 this one waits for it
         * (up to 3 minutes).
         */
        val shared: StandIn by lazy {
            val until = System.nanoTime() + 180_000_000_000L
            while (true) {
                try {
                    return@lazy start(0, 443)
                } catch (e: java.net.BindException) {
                    if (e.message?.contains("in use") != true || System.nanoTime() > until) break
                    Thread.sleep(300)
                } catch (e: Exception) {
                    break
                }
            }
            start(0)
        }

        private fun tls(store: File): SSLContext {
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, STORE_PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        /** `StandIn [port=8080] [httpsPort=443|none]`: runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val tls = args.getOrNull(1).let { if (it == "none") null else it?.toInt() ?: 443 }
            val s = start(port, tls)
            println("Provider: ${s.url}  user ${s.user}  password ${s.pass}")
            println("Playlist: ${s.url}/get.php?username=${s.user}&password=${s.pass}&type=m3u_plus&output=ts")
            println(if (tls == null) "No https: the hard-coded hosts are not served"
                    else "https on port ${s.httpsPort} for: ${HOSTS.joinToString()}")
            println("JVM flags for the app:\n  " + jvmFlags(s.data).joinToString("\n  "))
            println("Hosts file (${File(s.data, "hosts")}):\n" + hostsText())
            Thread.currentThread().join()
        }
    }
}

/** One request, with the few reads and answers the stand-in needs. */
class Req(val x: HttpExchange) {
    val host: String = (x.requestHeaders.getFirst("Host") ?: "").substringBeforeLast(':').lowercase()
    val path: String = x.requestURI.path
    val query: Map<String, String> = (x.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    val method: String get() = x.requestMethod
    /** scheme://host[:port] as the client asked for it. */
    val base: String get() = (if (x is HttpsExchange) "https://" else "http://") + (x.requestHeaders.getFirst("Host") ?: host)
    val body: ByteArray by lazy { x.requestBody.readBytes() }
    var sent = false
        private set

    fun header(name: String): String? = x.requestHeaders.getFirst(name)

    fun send(code: Int, body: ByteArray = ByteArray(0), type: String = "text/plain; charset=utf-8", headers: Map<String, String> = emptyMap()) {
        sent = true
        if (body.isNotEmpty() || code != 304) x.responseHeaders.set("Content-Type", type)
        headers.forEach { (k, v) -> x.responseHeaders.set(k, v) }
        val none = method == "HEAD" || code == 304 || code == 204
        if (none && body.isNotEmpty()) x.responseHeaders.set("Content-Length", body.size.toString())
        x.sendResponseHeaders(code, if (none || body.isEmpty()) -1 else body.size.toLong())
        if (!none && body.isNotEmpty()) x.responseBody.write(body)
    }

    fun send(code: Int, text: String, type: String = "text/plain; charset=utf-8", headers: Map<String, String> = emptyMap()) =
        send(code, text.toByteArray(), type, headers)

    fun json(value: Any?, code: Int = 200, headers: Map<String, String> = emptyMap()) =
        send(code, j(value).toString(), "application/json; charset=utf-8", headers)

    /**
     * Answers a whole file, honouring `Range: bytes=a-b | a- | -n` and `If-Range`; 416 when the range
     * lies outside it, 304 when `If-None-Match` names its [etag].
     */
    fun file(bytes: ByteArray, type: String, etag: String) {
        val total = bytes.size
        val base = mapOf("Accept-Ranges" to "bytes", "ETag" to etag)
        if (header("If-None-Match") == etag) return send(304, headers = base)
        val range = header("Range")?.takeIf { header("If-Range").let { it == null || it == etag } }
        // A header naming several ranges such as bytes=0-1,5-6 does not match this pattern, so the
        // whole file comes back as 200 rather than the multipart/byteranges answer a full server
        // may give; HTTP lets a server ignore Range like this.
        val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(200, bytes, type, base)
        val (a, b) = m.destructured
        val from = if (a.isEmpty()) (total - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val to = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toLong(), total - 1L).toInt()
        if (from >= total || to < from) return send(416, headers = base + ("Content-Range" to "bytes */$total"))
        send(206, bytes.copyOfRange(from, to + 1), type, base + ("Content-Range" to "bytes $from-$to/$total"))
    }

    private companion object {
        fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
    }
}

/** Kotlin values (maps, lists, strings, numbers, booleans, null) as JSON. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is List<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

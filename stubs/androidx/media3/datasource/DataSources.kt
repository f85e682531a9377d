// Stand-in for androidx.media3.datasource DataSpec, TransferListener, BaseDataSource, HttpDataSource (its exceptions)
// and DefaultHttpDataSource (media3-datasource). DefaultHttpDataSource really connects with HttpURLConnection: agent,
// timeouts, request properties, Range for a positioned spec, redirects followed by hand (across http/https only when
// allowed); a status outside 2xx throws InvalidResponseCodeException with the code, headers and error body.
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.C
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DataSpec @JvmOverloads constructor(val uri: Uri, val position: Long = 0, val length: Long = C.LENGTH_UNSET.toLong()) {
    fun withUri(uri: Uri) = DataSpec(uri, position, length)
}

interface TransferListener {
    fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {}
    fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}

/** Tells its transfer listeners about each open, the bytes read and the close. */
abstract class BaseDataSource(private val isNetwork: Boolean) : DataSource {
    private val listeners = mutableListOf<TransferListener>()
    private var spec: DataSpec? = null

    override fun addTransferListener(transferListener: TransferListener) {
        if (transferListener !in listeners) listeners += transferListener
    }

    protected fun transferInitializing(dataSpec: DataSpec) = listeners.forEach { it.onTransferInitializing(this, dataSpec, isNetwork) }

    protected fun transferStarted(dataSpec: DataSpec) {
        spec = dataSpec
        listeners.forEach { it.onTransferStart(this, dataSpec, isNetwork) }
    }

    protected fun bytesTransferred(bytesTransferred: Int) {
        val s = spec ?: return
        listeners.forEach { it.onBytesTransferred(this, s, isNetwork, bytesTransferred) }
    }

    protected fun transferEnded() {
        val s = spec ?: return
        spec = null
        listeners.forEach { it.onTransferEnd(this, s, isNetwork) }
    }
}

interface HttpDataSource : DataSource {
    open class HttpDataSourceException(message: String?, cause: IOException?, val dataSpec: DataSpec, val type: Int) :
        IOException(message, cause) {
        companion object {
            const val TYPE_OPEN = 1
            const val TYPE_READ = 2

            fun createForIOException(cause: IOException, dataSpec: DataSpec, type: Int) =
                HttpDataSourceException(cause.toString(), cause, dataSpec, type)
        }
    }

    class InvalidResponseCodeException(
        val responseCode: Int,
        val responseMessage: String?,
        cause: IOException?,
        val headerFields: Map<String, List<String>>,
        dataSpec: DataSpec,
        val responseBody: ByteArray,
    ) : HttpDataSourceException("Response code: $responseCode", cause, dataSpec, TYPE_OPEN)
}

class DefaultHttpDataSource private constructor(private val f: Factory) : BaseDataSource(true), HttpDataSource {
    private var conn: HttpURLConnection? = null
    private var input: InputStream? = null
    private var spec: DataSpec? = null

    override fun getUri(): Uri? = conn?.let { Uri.parse(it.url.toString()) }

    override fun getResponseHeaders(): Map<String, List<String>> =
        conn?.headerFields?.filterKeys { it != null }.orEmpty()

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        transferInitializing(dataSpec)
        val c = try {
            connect(dataSpec)
        } catch (e: IOException) {
            throw e as? HttpDataSource.HttpDataSourceException
                ?: HttpDataSource.HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        conn = c
        val code = c.responseCode
        if (code !in 200..299) {
            val headers = responseHeaders
            val body = runCatching { c.errorStream?.use { it.readBytes() } }.getOrNull() ?: ByteArray(0)
            close()
            throw HttpDataSource.InvalidResponseCodeException(code, c.responseMessage, null, headers, dataSpec, body)
        }
        val stream = c.inputStream
        // A server that ignored the Range header sends the whole body: skip to the asked position.
        if (code == 200 && dataSpec.position > 0) stream.skipNBytes(dataSpec.position)
        input = stream
        transferStarted(dataSpec)
        val length = c.getHeaderFieldLong("Content-Length", -1)
        return when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            length < 0 -> C.LENGTH_UNSET.toLong()
            code == 200 -> length - dataSpec.position
            else -> length
        }
    }

    private fun connect(dataSpec: DataSpec): HttpURLConnection {
        var url = URL(dataSpec.uri.toString())
        repeat(MAX_REDIRECTS + 1) {
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = f.connectTimeoutMs
            c.readTimeout = f.readTimeoutMs
            c.instanceFollowRedirects = false
            f.userAgent?.let { c.setRequestProperty("User-Agent", it) }
            f.properties.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else (dataSpec.position + dataSpec.length - 1).toString()
                c.setRequestProperty("Range", "bytes=${dataSpec.position}-$end")
            }
            c.setRequestProperty("Accept-Encoding", "identity")
            val code = c.responseCode
            val location = c.getHeaderField("Location")
            if (code !in REDIRECTS || location == null) return c
            c.disconnect()
            val next = URL(url, location)
            if (next.protocol != url.protocol && !f.crossProtocolRedirects) {
                throw HttpDataSource.HttpDataSourceException(
                    "Disallowed cross-protocol redirect (${url.protocol} to ${next.protocol})", null, dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                )
            }
            url = next
        }
        throw HttpDataSource.HttpDataSourceException("Too many redirects", null, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val n = try {
            checkNotNull(input) { "not open" }.read(buffer, offset, length)
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(e, spec!!, HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
        if (n < 0) return C.RESULT_END_OF_INPUT
        bytesTransferred(n)
        return n
    }

    override fun close() {
        val wasOpen = input != null
        runCatching { input?.close() }
        conn?.disconnect()
        input = null
        conn = null
        if (wasOpen) transferEnded()
    }

    class Factory : DataSource.Factory {
        internal var userAgent: String? = null
        internal var crossProtocolRedirects = false
        internal var connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS
        internal var readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS
        internal var properties: Map<String, String> = emptyMap()

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { crossProtocolRedirects = allow }

        fun setConnectTimeoutMs(ms: Int) = apply { connectTimeoutMs = ms }

        fun setReadTimeoutMs(ms: Int) = apply { readTimeoutMs = ms }

        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { this.properties = properties.toMap() }

        override fun createDataSource(): DataSource = DefaultHttpDataSource(this)
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8_000
        private const val MAX_REDIRECTS = 20
        private val REDIRECTS = setOf(300, 301, 302, 303, 307, 308)
    }
}

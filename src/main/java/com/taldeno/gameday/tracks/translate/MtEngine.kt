package com.taldeno.gameday.tracks.translate

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Runs the bergamot translator in an invisible WebView that serves purely as a
// JavaScript engine. The page, its script and its WebAssembly ship inside the APK
// (assets/mt/); the model files are served from the ModelStore through intercepted
// requests. Nothing else is answered.
class MtEngine private constructor(private val web: WebView, private val bridge: Bridge) : LineTranslator {

    // One batch at a time.
    private val mutex = Mutex()
    private val main = Handler(Looper.getMainLooper())

    // Called from the page through the JavaScript interface.
    class Bridge {
        val ids = AtomicInteger()
        val waiting = ConcurrentHashMap<Int, CompletableDeferred<String>>()
        val started = CompletableDeferred<String>()

        // Only the first report counts; later calls find the deferred already complete.
        @JavascriptInterface fun onStarted(json: String) { started.complete(json) }

        @JavascriptInterface fun onResult(id: Int, json: String) {
            // Ids with no waiter, such as late answers after a timeout, are dropped.
            waiting[id]?.complete(json)
        }

        // Fails the start and every batch still waiting with the same exception; after a
        // successful start only the batches are affected.
        fun gone(why: String) {
            val e = SubTranslateException("translator $why")
            started.completeExceptionally(e)
            waiting.values.forEach { it.completeExceptionally(e) }
        }
    }

    override suspend fun translate(lines: List<String>): List<String> = batch(lines).out

    data class Started(val ms: Long, val wasmMs: Long, val modelMs: Long,
                       val simd: Boolean, val chrome: String, val heapMb: Int)

    lateinit var started: Started
        private set

    /** The translated lines, the time they took and the page's heap size. */
    data class Batch(val out: List<String>, val ms: Long, val heapMb: Int)

    suspend fun batch(lines: List<String>): Batch = mutex.withLock {
        /**
         * Empty input never reaches the page; started is always set here because only start()
         * builds an engine and sets it before returning.
         */
        if (lines.isEmpty()) return Batch(emptyList(), 0, started.heapMb)
        val id = bridge.ids.incrementAndGet()
        val result = CompletableDeferred<String>()
        /**
         * Register before the script runs so that a result arriving before the await below still
         * finds its waiter.
         */
        bridge.waiting[id] = result
        try {
            val args = Json.encodeToString(ListSerializer(String.serializer()), lines)
            withContext(Dispatchers.Main) { web.evaluateJavascript("yagiMt.translate($id,$args)", null) }
            // A batch that gets no answer within 60 seconds fails with a timeout; the mutex is
            // released with it.
            val json = Json.parseToJsonElement(withTimeoutOrNull(60_000) { result.await() } ?: throw SubTranslateException("translator timed out")).jsonObject
            json.str("error")?.let { throw SubTranslateException(it) }
            // A reply without "out" throws; a missing or non-numeric "ms" or "heapMb" reads as 0.
            return Batch(json["out"]!!.jsonArray.map { it.jsonPrimitive.content },
                json.long("ms"), json.long("heapMb").toInt())
        } finally {
            // Always unregister, so a result that comes after the timeout is ignored by onResult
            // and later failures don't touch it.
            bridge.waiting.remove(id)
        }
    }

    override fun close() {
        bridge.gone("closed")
        // destroy() has to run on the main thread, so it is posted rather than called here.
        main.post { runCatching { web.destroy() } }
    }

    companion object {
        // A local host that only the request interceptor answers.
        private const val HOST = "mt.yagi.invalid"

        // The engine's files in assets/mt/.
        private val PAGE = setOf(
            "engine.html", "engine.js",
            "bergamot-translator-worker.js", "bergamot-translator-worker.wasm",
        )

        /** Starts the translator and waits for it to answer. The page and its script
         *  ship in the APK; the model files are served from the store. */
        suspend fun start(context: Context, store: ModelStore, model: MtModel): MtEngine {
            val t0 = System.nanoTime()
            val bridge = Bridge()
            val loaded = CompletableDeferred<Unit>()
            // The WebView must be created on the main thread.
            val web = withContext(Dispatchers.Main) {
                WebView(context.applicationContext).apply {
                    settings.javaScriptEnabled = true
                    // The page gets no access to local files or content providers.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // Keep the renderer at important priority, also when it isn't visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                    addJavascriptInterface(bridge, "YagiMtBridge")
                    webViewClient = Client(context.applicationContext, store, model, bridge, loaded)
                    loadUrl("https://$HOST/engine.html")
                }
            }
            try {
                // A render crash during loading fails this wait at once through
                // onRenderProcessGone.
                withTimeoutOrNull(30_000) { loaded.await() } ?: throw SubTranslateException("translator page didn't load")
                val args = startArgs(model)
                withContext(Dispatchers.Main) { web.evaluateJavascript("yagiMt.start($args)", null) }

                // Wait for the page to report that the translator started.
                val json = Json.parseToJsonElement(withTimeoutOrNull(120_000) { bridge.started.await() } ?: throw SubTranslateException("translator didn't start in time")).jsonObject
                if (json["ok"]?.jsonPrimitive?.booleanOrNull != true)
                    throw SubTranslateException(json.str("error") ?: "the translator didn't start")
                return MtEngine(web, bridge).also {
                    // Covers page load and translator start together.
                    val ms = (System.nanoTime() - t0) / 1_000_000
                    it.started = Started(
                        ms = ms,
                        wasmMs = json.long("wasmMs"),
                        modelMs = json.long("modelMs"),
                        simd = json["simd"]?.jsonPrimitive?.booleanOrNull == true,
                        chrome = chromeVersion().ifEmpty {
                            // Falls back to the user agent, e.g. "Chrome/120.0.6099.0" gives
                            // "120.0.6099.0"; no match gives "".
                            Regex("Chrome/([\\d.]+)").find(json.str("ua") ?: "")
                                ?.groupValues?.get(1).orEmpty()
                        },
                        heapMb = json.long("heapMb").toInt())
                }
            } catch (e: Throwable) {
                bridge.gone("didn't start")
                // NonCancellable lets the WebView be destroyed even when start() itself was
                // cancelled.
                withContext(Dispatchers.Main + NonCancellable) { runCatching { web.destroy() } }
                throw e
            }
        }

        internal fun startArgs(model: MtModel): String = buildString {
            // JSON-encodes the path so quotes in a name stay inside the string, e.g.
            // "/model/a.bin" becomes "\"/model/a.bin\"".
            fun url(f: ModelFile) = Json.encodeToString(String.serializer(), "/model/${f.name}")
            // A model without a "model" file throws here.
            append("{model:${url(model.file("model")!!)}")
            model.file("lex")?.let { append(",lex:${url(it)}") } ?: append(",lex:null")
            append(",vocabs:${model.vocabs.joinToString(",", "[", "]") { url(it) }}")
            append(",gemm:'${model.gemmPrecision}'}")
        }

        /** The version of the WebView package that renders pages on this device. */
        fun chromeVersion(): String = when {
            // getCurrentWebViewPackage needs API 26; older devices rely on the user agent.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull().orEmpty()
            else -> ""
        }

        private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content

        private fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0L
    }

    /** Serves the page and its bytes. Engine files are answered from the APK;
     *  requests under /model/ get the files that the model names.
     *  Anything else is refused. */
    private class Client(
        private val context: Context,
        private val store: ModelStore,
        private val model: MtModel,
        private val bridge: Bridge,
        private val loaded: CompletableDeferred<Unit>,
    ) : WebViewClient() {

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            // Requests to any other host get a 404, so the page reaches nothing outside this
            // interceptor.
            if (url.host != HOST) return refused()
            val path = url.path.orEmpty()

            // A file or asset that fails to open becomes a 404 instead of an exception in the
            // WebView.
            return runCatching {
                when {
                    // The model: only files that this model names.
                    path.startsWith("/model/") -> {
                        val name = path.removePrefix("/model/")
                        // Only exact names from this model are served; any other path under
                        // /model/ gets a 404.
                        val file = model.files.firstOrNull { it.name == name } ?: return refused()
                        WebResourceResponse("application/octet-stream", null, FileInputStream(store.fileOf(file)))
                    }
                    // The engine's own files, shipped in the APK.
                    path.removePrefix("/") in PAGE -> {
                        val asset = path.removePrefix("/")
                        val type = when {
                            asset.endsWith(".html") -> "text/html"
                            asset.endsWith(".js") -> "application/javascript"
                            else -> "application/wasm"
                        }
                        WebResourceResponse(type, "utf-8", context.assets.open("mt/$asset"))
                    }
                    else -> refused()
                }
            }.getOrElse { refused() }
        }

        /**
         * May fire more than once; repeated completes are ignored.
         */
        override fun onPageFinished(view: WebView, url: String) {
            loaded.complete(Unit)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            // The renderer died: fail the waiting calls instead of leaving them to
            // run into their timeouts.
            bridge.gone("stopped (out of memory?)")
            loaded.completeExceptionally(SubTranslateException("translator page stopped"))
            runCatching { view.destroy() }
            // Returning true keeps the app process alive after the renderer dies; the destroyed
            // view is never used again.
            return true
        }

        private fun refused() = WebResourceResponse(
            "text/plain", "utf-8", 404, "Not here", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }
}

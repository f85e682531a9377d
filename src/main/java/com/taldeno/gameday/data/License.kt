package com.taldeno.gameday.data

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Licence logic — product facts, entitlement mapping, the plan ceiling, the
 * outcome judgement and the Gumroad verify call.
 */
object License {

    /** Gumroad product id. Not secret (it ships in the APK). */
    const val PRODUCT_ID = "6JSvoAnc1cQVATiMk32LgA=="

    // ── Entitlement ──────────────────────────────────────────────────────────

    /**
     * The plan this build grants. Every verified licence is [ProPlan.PRO]; the
     * `variants` string from Gumroad is ignored.
     */
    fun planFor(@Suppress("UNUSED_PARAMETER") variants: String): ProPlan = ProPlan.PRO

    /** The most activations a plan may have: two per seat. */
    fun maxActivations(plan: ProPlan): Int = plan.seats * 2

    // ── Key format ────────────────────────────────────────────────────────────

    /** A Gumroad licence key is `8hex-8hex-8hex-8hex`. */
    private val keyShape = Regex("^[0-9A-F]{8}-[0-9A-F]{8}-[0-9A-F]{8}-[0-9A-F]{8}$")

    /** Uppercase, and keep only characters a licence key could contain. */
    fun normalise(raw: String): String =
        raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' }

    /** Accepts the 32 hex chars with or without the four dashes. */
    fun looksLikeKey(raw: String): Boolean {
        // Normalising keeps any letter, so non-hex letters survive here; the hex-only pattern is
        // what rejects them.
        val key = normalise(raw)
        if (keyShape.matches(key)) return true
        // Regroups undashed input into four groups of 8, e.g. 32 chars become
        // "XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX", before matching.
        return key.length == 32 && keyShape.matches(key.chunked(8).joinToString("-"))
    }

    /** The normalised key, with the dashes put back when 32 chars were given without them. */
    fun canonical(raw: String): String {
        val key = normalise(raw)
        // Input that already has dashes is returned as normalised, without checking its grouping.
        if (key.contains('-')) return key
        return if (key.length == 32) key.chunked(8).joinToString("-") else key
    }

    // ── Verification ──────────────────────────────────────────────────────────

    /** Pulls `{ success, uses, purchase }` out of Gumroad's JSON, or null if unreadable. */
    fun parse(body: String): LicenseCheck? = runCatching {
        val root = json.parseToJsonElement(body).jsonObject
        // A missing or non-boolean "success" makes the whole result null, which judge treats as
        // Offline.
        val ok = root["success"]?.jsonPrimitive?.booleanOrNull ?: return null
        // A non-object "purchase" becomes null, so the revocation flags default to false instead
        // of throwing.
        val purchase = root["purchase"] as? JsonObject
        LicenseCheck(
            ok = ok,
            uses = root["uses"]?.jsonPrimitive?.intOrNull ?: 0,
            variants = purchase?.get("variants")?.jsonPrimitive?.contentOrNull.orEmpty(),
            refunded = purchase?.get("refunded")?.jsonPrimitive?.booleanOrNull ?: false,
            chargebacked = purchase?.get("chargebacked")?.jsonPrimitive?.booleanOrNull ?: false,
            disputed = purchase?.get("disputed")?.jsonPrimitive?.booleanOrNull ?: false,
            message = root["message"]?.jsonPrimitive?.contentOrNull,
        )
    }.getOrNull()

    /**
     * Decides the outcome of an already-verified check against this installation's
     * state. PURE — no I/O. [alreadyOnThisTv] is whether this installation already
     * holds an entitlement, in which case it's a renewal even if Gumroad's count is
     * at the ceiling.
     */
    fun judge(check: LicenseCheck?, alreadyOnThisTv: Boolean): ActivationOutcome = when {
        // Order matters: an unreadable check is Offline, and revocation is tested before the
        // ceiling, so a renewal never overrides a refund.
        check == null -> ActivationOutcome.Offline
        !check.ok -> ActivationOutcome.NotFound(check.message)
        // A refund, a chargeback or a dispute revokes the licence.
        check.refunded || check.chargebacked || check.disputed -> ActivationOutcome.Revoked
        else -> {
            val plan = planFor(check.variants)
            val max = maxActivations(plan)
            if (alreadyOnThisTv) {
                // A renewal is never held to the ceiling.
                ActivationOutcome.Activated(plan)
            } else {
                // With a one-seat plan, max is 2: uses of 0 or 1 activates, while 2 or more is
                // refused.
                if (check.uses < max) {
                    ActivationOutcome.Activated(plan)
                } else {
                    // The licence is already on max TVs.
                    ActivationOutcome.TooManyTvs(plan, max)
                }
            }
        }
    }

    /**
     * Calls Gumroad's licence verify endpoint. Returns null when we cannot tell (no
     * network, timeout, or an unparseable response).
     *
     * [count] true asks Gumroad to increment the key's use count; false leaves it
     * untouched. `increment_uses_count` is a STRING form param.
     */
    suspend fun verify(key: String, count: Boolean): LicenseCheck? = withContext(Dispatchers.IO) {
        // Any failure, such as an I/O error or a timeout, becomes null rather than an exception.
        runCatching {
            val form = FormBody.Builder()
                .add("product_id", PRODUCT_ID)
                .add("license_key", canonical(key))
                .add("increment_uses_count", count.toString())
                .build()
            val request = Request.Builder()
                .url("https://api.gumroad.com/v2/licenses/verify")
                .post(form)
                .build()
            // The response is closed after reading; a missing body yields null.
            http.newCall(request).execute().use { resp ->
                resp.body?.string()?.let { parse(it) }
            }
        }.getOrNull()
    }

    /** How long a verified licence is trusted before a live re-check (30 days). */
    const val RECHECK_EVERY_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * True when the entitlement cache is due a live re-verify
     * (now - last_verified_at >= 30 d). A non-positive [lastCheckMs] means "never
     * verified" → due. A clock that jumped backwards (now < last) forces a re-check too.
     */
    fun recheckDue(lastCheckMs: Long, nowMs: Long): Boolean =
        lastCheckMs <= 0L || nowMs < lastCheckMs || (nowMs - lastCheckMs) >= RECHECK_EVERY_MS

    private val json = Json { ignoreUnknownKeys = true }

    /** One shared client with short timeouts. */
    private val http: OkHttpClient by lazy {
        // Built on first use; a call waits at most 10 s to connect and 15 s between reads.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}

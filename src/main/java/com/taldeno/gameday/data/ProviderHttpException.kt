package com.taldeno.gameday.data

import java.io.IOException

/** An HTTP error status returned by a provider's server. */
class ProviderHttpException(val code: Int) : IOException("provider returned HTTP $code")

// Stand-in for androidx.security.crypto (security-crypto): MasterKeys and EncryptedSharedPreferences. The real package
// is served, but its master key lives in the AndroidKeyStore provider, which Robolectric does not have.
// IT ENCRYPTS NOTHING: create() returns the plain SharedPreferences of that file name, and the master key is only a
// name.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

object MasterKeys {
    /**
     * A plain string here; the library's AES256_GCM_SPEC is a KeyGenParameterSpec.
     */
    const val AES256_GCM_SPEC = "master_key"

    @JvmStatic
    fun getOrCreate(keyGenParameterSpec: String): String = keyGenParameterSpec
}

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    @JvmStatic
    fun create(
        fileName: String,
        masterKeyAlias: String,
        context: Context,
        prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
        prefValueEncryptionScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
}

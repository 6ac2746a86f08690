// Stand-in for the "AndroidKeyStore" JCA provider of an Android device, which Robolectric lacks:
// just the KeyStore and the RSA KeyPairGenerator that KeyStoreService calls. The generator takes
// the KeyGenParameterSpec and keeps the new key pair in memory under its alias; the store answers
// for those pairs. Install it as Android does: Security.addProvider(AndroidKeyStoreProvider()).
package jp.co.calnetro.chararu.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for Android's keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            // The stub always makes a 2048-bit pair through SunRsaSign and ignores the size and
            // purposes in the spec. Android's keystore uses the spec's size when one is set.
            generator.initialize(2048) // Android's default size for RSA
            return generator.generateKeyPair().also { keyPairs[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keyPairs.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keyPairs[alias]?.private
        /**
         * Android's keystore gives a real self-signed X.509 certificate here. This one only yields
         * its public key, and encoding or verifying it throws.
         */
        override fun engineGetCertificate(alias: String): Certificate? = keyPairs[alias]?.let { PublicKeyCertificate(it.public) }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineGetCreationDate(alias: String): Date? = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String? = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /** What the keystore's self-signed certificate gives KeyStoreService: the public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = unsupported()
        override fun verify(key: PublicKey) = unsupported()
        override fun verify(key: PublicKey, sigProvider: String) = unsupported()
        override fun toString() = "Certificate of ${key.algorithm} public key"
    }

    companion object {
        private val keyPairs = ConcurrentHashMap<String, KeyPair>()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of this stand-in")
    }
}

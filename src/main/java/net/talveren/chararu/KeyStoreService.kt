/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android Keystore under the given
 * alias. encrypt creates the pair on first use, encrypts with the certificate's public key and
 * returns Base64 text. decrypt reverses this with the private key, and returns null if encrypt has
 * never created the pair.
 */
package net.talveren.chararu

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

class KeyStoreService(private val alias: String) {
    fun encrypt(plainText: String): String {
        val store = KeyStore.getInstance(PROVIDER)

        // Loading with null opens the platform keystore, which takes no stream or password.
        store.load(null)
        if (!store.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER)
            generator.initialize(createKeyPairGeneratorSpec())
            // The new pair is stored in the keystore under the alias, so the return value is
            // unused.
            generator.generateKeyPair()
        }

        val publicKey = store.getCertificate(alias).publicKey
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // Kotlin encodes the text as UTF-8, which matches String(text) in decrypt.
        val encryptedText = cipher.doFinal(plainText.toByteArray())
        return Base64.encodeToString(encryptedText, Base64.DEFAULT)
    }

    fun decrypt(encryptedText: String): String? {
        val store = KeyStore.getInstance(PROVIDER)
        store.load(null)
        if (!store.containsAlias(alias)) {
            return null
        }

        val privateKey = store.getKey(alias, null)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        val text = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))
        return String(text)
    }

    private fun createKeyPairGeneratorSpec(): KeyGenParameterSpec {
        // The spec allows both encryption and decryption with PKCS#1 padding, which matches
        // CIPHER_TRANSFORMATION.
        @Suppress("DEPRECATION") return KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setCertificateSubject(X500Principal(String.format("CN=%s", alias)))
            .setCertificateSerialNumber(BigInteger.ONE)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
    }


    companion object {
        const val ALGORITHM = "RSA"
        const val PROVIDER = "AndroidKeyStore"
        const val CIPHER_TRANSFORMATION =
            "RSA/ECB/PKCS1Padding"
    }
}

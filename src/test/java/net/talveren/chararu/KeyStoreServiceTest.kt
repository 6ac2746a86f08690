/*
 * Checks that KeyStoreService round-trips text through the in-memory keystore provider. The
 * provider is installed before the first service is created.
 */
package net.talveren.chararu

import java.security.Security
import jp.co.calnetro.chararu.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyStoreServiceTest {
    @Test
    fun textEncryptedUnderAnAliasDecryptsToTheSameText() {
        Security.addProvider(AndroidKeyStoreProvider())
        val first = KeyStoreService("auth").encrypt("秘密のテキスト")
        val second = KeyStoreService("auth").encrypt("another")

        assertNotEquals("秘密のテキスト", first)
        // The key pair made for the first text stays under its alias
        assertEquals("秘密のテキスト", KeyStoreService("auth").decrypt(first))
        assertEquals("another", KeyStoreService("auth").decrypt(second))
        // An alias with no key pair makes decrypt give null rather than throw.
        assertNull(KeyStoreService("no-key").decrypt(first))
    }
}

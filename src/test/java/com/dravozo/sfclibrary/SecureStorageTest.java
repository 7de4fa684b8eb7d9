/*
 * Robolectric tests for SecureStorage: which cards its constructor accepts, PIN login and logout
 * with the wake lock they hold and release, and listing and deleting secure files. Cards are card
 * files written by ShadowSfcTerminal.insertCard, whose security value sets the starting login
 * state. That state lives in the card file, so it also governs SecureFile opens made after a
 * logout.
 */
package com.dravozo.sfclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrovio.openmobileapi.service.terminals.pluginterminal.ShadowSfcTerminal;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void insertCard(int version, int security) throws Exception {
        // Local mode is always off and the PIN is always 1234; only the licence byte and security
        // state vary.
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), version, security, false, "1234");
    }

    @Test
    public void refusesACardWithTheWrongLicenceOrWithoutSecurity() throws Exception {
        assertEquals("No Secure Flash Card detected",
                assertThrows(Exception.class, () -> new SecureStorage(context)).getMessage());
        File dir = context.getExternalFilesDir(null);
        dir.mkdirs();
        // A hand-written card file with no version or security; the shadow's Open only checks that
        // the file exists, so the card counts as present, and any exception type is accepted.
        try (FileWriter writer = new FileWriter(new File(dir, ShadowSfcTerminal.CARD_FILE))) {
            writer.write("local=false"); // a card that can't answer GET VERSION
        }
        assertThrows(Exception.class, () -> new SecureStorage(context));
        insertCard(0x21, 2);
        // Licence nibble 2 is refused; 0x31 with security 0 passes the licence but fails the
        // activation check.
        assertEquals("Wrong License Found!", assertThrows(Exception.class, () -> new SecureStorage(context)).getMessage());
        insertCard(0x31, 0);
        assertEquals("Security not activated, access insecure!",
                assertThrows(Exception.class, () -> new SecureStorage(context)).getMessage());
    }

    @Test
    public void logsInWithThePinAndOut() throws Exception {
        insertCard(0x31, 2);
        SecureStorage storage = new SecureStorage(context);
        assertFalse(storage.loggedIn());
        // A PIN of the right length but wrong digits is refused by the card and leaves the state
        // logged out.
        assertEquals("Login failed", assertThrows(Exception.class, () -> storage.login("9999".getBytes())).getMessage());
        assertFalse(storage.loggedIn());

        storage.login("1234".getBytes());
        assertTrue(storage.loggedIn());
        // A successful login holds the latest wake lock; the logout below must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Already logged in!", assertThrows(Exception.class, () -> storage.login("1234".getBytes())).getMessage());

        storage.logout();
        assertFalse(storage.loggedIn());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With the card logged out, a read-mode open without AES is refused for lack of login.
        assertEquals("Read access requires login!",
                assertThrows(SfcException.class, () -> new SecureFile(context, "a", false, false, null)).getMessage());
    }

    @Test
    public void listsAndDeletesSecureFiles() throws Exception {
        insertCard(0x31, 2);
        SecureStorage storage = new SecureStorage(context);
        for (String name : new String[] {"a", "b"}) {
            // Files are created write-only, which the card's logged-out state still allows.
            SecureFile file = new SecureFile(context, name, true, false, null);
            file.write(new byte[10], 0, 10);
            file.close();
        }
        Object[] names = storage.getSecureFiles().toArray();
        // Listing order is not relied on, so names are sorted before comparing.
        Arrays.sort(names);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(names));
        assertTrue(storage.deleteSecureFile("a"));
        // Deleting a name that is already gone returns false instead of throwing.
        assertFalse(storage.deleteSecureFile("a"));
        assertEquals(Collections.singletonList("b"), storage.getSecureFiles());
    }
}

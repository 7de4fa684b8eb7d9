/*
 * Robolectric tests for the plugin SfcTerminal over the shadowed card: where it looks for the card
 * and how it remembers the directory in the SfcDriver preferences, APDU exchange and its refusals,
 * version reporting, and local mode. Outside local mode the replies asserted here are those built
 * by ShadowSfcTerminal's TransmitSE. A terminal is built, connected before transmit and then
 * disconnected, after which transmit is refused.
 */
package com.dravozo.sfclibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrovio.openmobileapi.service.terminals.pluginterminal.ShadowSfcTerminal;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SfcTerminalTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * GET VERSION has class 0xFF and instruction 0x70; the card answers its version byte, its
     * security byte, then 90 00.
     */
    private static final byte[] GET_VERSION = {(byte) 0xFF, 0x70, 0, 0, 0};
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private String rememberedPath() {
        // Returns null when no directory has been remembered.
        return context.getSharedPreferences("SfcDriver", Context.MODE_PRIVATE).getString("SfcDriver", null);
    }

    @Test
    public void findsTheCardInTheExternalFilesDirAndRemembersIt() throws Exception {
        File dir = context.getExternalFilesDir(null);
        ShadowSfcTerminal.insertCard(dir, 0x31, 2, false, "1234");
        assertTrue(new SfcTerminal(context).isCardPresent());
        // A successful lookup stores the card directory's absolute path.
        assertEquals(dir.getAbsolutePath(), rememberedPath());
    }

    @Test
    public void usesTheRememberedPathFirst() throws Exception {
        // A directory under the cache dir, not the external files dir, so the card should be found
        // through the stored path.
        File dir = new File(context.getCacheDir(), "card");
        ShadowSfcTerminal.insertCard(dir, 0x31, 2, false, "1234");
        context.getSharedPreferences("SfcDriver", Context.MODE_PRIVATE).edit()
                .putString("SfcDriver", dir.getAbsolutePath()).commit();
        assertTrue(new SfcTerminal(context).isCardPresent());
    }

    @Test
    public void noCardPresent() throws Exception {
        SfcTerminal terminal = new SfcTerminal(context);
        assertFalse(terminal.isCardPresent());
        assertEquals("No Secure Flash Card detected", assertThrows(Exception.class, terminal::connect).getMessage());
        // A failed search leaves nothing remembered.
        assertNull(rememberedPath());
    }

    @Test
    public void exchangesApdus() throws Exception {
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), 0x31, 2, false, "1234");
        SfcTerminal terminal = new SfcTerminal(context);
        terminal.connect();
        // The ATR is an empty array, not null.
        assertArrayEquals(new byte[0], terminal.getAtr());
        assertArrayEquals(new byte[] {0x31, 2, (byte) 0x90, 0}, terminal.transmit(GET_VERSION));
        // Unknown instruction 0x10 under class 0xFF gets 6D 00 from the card; any other class gets
        // 6E 00.
        assertArrayEquals(new byte[] {0x6D, 0}, terminal.transmit(new byte[] {(byte) 0xFF, 0x10, 0, 0, 0}));
        assertArrayEquals(new byte[] {0x6E, 0}, terminal.transmit(new byte[] {0x00, (byte) 0xA4, 4, 0, 0}));
        // A 477-byte command is rejected by the terminal before it reaches the card.
        assertEquals("Command too long.", assertThrows(Exception.class, () -> terminal.transmit(new byte[477])).getMessage());
        terminal.disconnect();
        assertEquals("Secure Element was not requested.",
                assertThrows(Exception.class, () -> terminal.transmit(GET_VERSION)).getMessage());
    }

    @Test
    public void reportsVersions() throws Exception {
        SfcTerminal terminal = new SfcTerminal(context);
        // 355 is a fixed terminal version, while the library version must equal the shadow's
        // LIB_VERSION.
        assertEquals(355, terminal.getTerminalVersion());
        assertEquals(ShadowSfcTerminal.LIB_VERSION, terminal.getLibVersion());
    }

    @Test
    public void localModeCardIsAnsweredByThePlugin() throws Exception {
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), 0x31, 2, true, "1234");
        SfcTerminal terminal = new SfcTerminal(context);
        assertTrue(terminal.isCardPresent());
        terminal.connect();
        assertArrayEquals(new byte[0], terminal.getAtr());
        // TransmitSE would answer this SELECT, and the next two commands, with 6E 00 or 6D 00, so
        // these replies come from the terminal in local mode; only GET VERSION matches what the
        // card gives.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, terminal.transmit(new byte[] {0x00, (byte) 0xA4, 4, 0, 0}));
        assertArrayEquals(new byte[] {0x68, (byte) 0x81}, terminal.transmit(new byte[] {0x00, 0x70, 0, 0, 1}));
        assertArrayEquals(new byte[] {0x6F, 0x00}, terminal.transmit(new byte[] {(byte) 0x80, 0x10, 0, 0, 0}));
        assertArrayEquals(new byte[] {0x31, 2, (byte) 0x90, 0}, terminal.transmit(GET_VERSION));
        terminal.disconnect();
    }
}

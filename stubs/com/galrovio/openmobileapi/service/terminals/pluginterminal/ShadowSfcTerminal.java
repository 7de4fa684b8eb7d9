/*
 * Stand-in for the secure flash card and its native library "secureflashcardplugin": a Robolectric shadow of the
 * plugin SfcTerminal's natives. The card is a device and is not rebuilt; this plays it from a card file.
 *
 * A card is a directory that holds the file CARD_FILE. That file keeps the card's state as Java properties:
 * "version" (the byte that GET VERSION answers; its high nibble is the licence), "security" (0 not activated,
 * 1 logged in, 2 logged out), "local" (whether the card is in local mode) and "pin". A test inserts a card with
 * insertCard; what the card changes is written back to that file.
 */
package com.galrovio.openmobileapi.service.terminals.pluginterminal;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SfcTerminal.class, isInAndroidSdk = false)
public class ShadowSfcTerminal {

    public static final String CARD_FILE = "sfccard.properties";
    public static final int LIB_VERSION = 1;

    /** The card file opened by Open, null while none is open. */
    private static File card;

    /** Inserts a card into dir: writes its card file. */
    public static void insertCard(File dir, int version, int security, boolean localMode, String pin) throws IOException {
        Properties state = new Properties();
        state.setProperty("version", Integer.toString(version));
        state.setProperty("security", Integer.toString(security));
        state.setProperty("local", Boolean.toString(localMode));
        state.setProperty("pin", pin);
        dir.mkdirs();
        store(new File(dir, CARD_FILE), state);
    }

    @Implementation
    protected static int Version() {
        return LIB_VERSION;
    }

    @Implementation
    protected static boolean Open(String path) {
        File file = new File(path, CARD_FILE);
        if (!file.isFile()) {
            return false;
        }
        card = file;
        return true;
    }

    @Implementation
    protected static void Close() {
        card = null;
    }

    /** REQUEST SE and its release. */
    @Implementation
    protected static byte[] TransmitFC(byte[] command) throws Exception {
        if (Boolean.parseBoolean(load().getProperty("local"))) {
            return new byte[] {0x64, 0x45};
        }
        return new byte[] {(byte) 0x90, 0x00};
    }

    @Implementation
    protected static byte[] TransmitSE(byte[] command) throws Exception {
        Properties state = load();
        if (command[0] != (byte) 0xFF) {
            return new byte[] {0x6E, 0x00};
        }
        switch (command[1]) {
            case 0x70: // GET VERSION
                return new byte[] {(byte) Integer.parseInt(state.getProperty("version")),
                        (byte) Integer.parseInt(state.getProperty("security")), (byte) 0x90, 0x00};
            case 0x30: // LOGIN: PIN length, then PIN
                byte[] pin = state.getProperty("pin").getBytes(StandardCharsets.ISO_8859_1);
                byte[] data = Arrays.copyOfRange(command, Math.min(5, command.length), command.length);
                if (data.length != pin.length + 1 || data[0] != pin.length
                        || !Arrays.equals(Arrays.copyOfRange(data, 1, data.length), pin)) {
                    return new byte[] {0x63, 0x00};
                }
                state.setProperty("security", "1");
                store(card, state);
                return new byte[] {(byte) 0x90, 0x00};
            case 0x31: // LOGOUT
                state.setProperty("security", "2");
                store(card, state);
                return new byte[] {(byte) 0x90, 0x00};
            default:
                return new byte[] {0x6D, 0x00};
        }
    }

    @Implementation
    protected static void KeepAlive() throws Exception {
        load();
    }

    private static Properties load() throws Exception {
        if (card == null) {
            throw new Exception("No card open");
        }
        Properties state = new Properties();
        try (Reader reader = new FileReader(card)) {
            state.load(reader);
        }
        return state;
    }

    private static void store(File file, Properties state) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            state.store(writer, "secure flash card stand-in");
        }
    }
}

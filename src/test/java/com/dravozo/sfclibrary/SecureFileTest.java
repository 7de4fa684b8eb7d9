/*
 * Robolectric tests that drive SecureFile against the shadowed card and file natives, checking
 * licence and key refusals, plain and AES reads, writes and seeks, block reads to end of file,
 * truncation and close, and write-only mode. Each test first writes a card file with
 * ShadowSfcTerminal.insertCard. For read access it then logs in through SecureStorage. The card
 * file records that login, so SecureFile instances opened later see it. Payloads are length-seeded
 * random bytes, so every run compares the same data, and most tests run once plain and once with
 * AES under distinct file names.
 */
package com.dravozo.sfclibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.galrovio.openmobileapi.service.terminals.pluginterminal.ShadowSfcTerminal;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureFileTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Sixteen ASCII characters give a 16-byte key, the AES-128 size; the same key writes and reads
     * back.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private void insertCardAndLogIn() throws Exception {
        // Security 2 marks the card logged out with PIN 1234; the login below with the same PIN
        // sets it to 1 in the card file.
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), 0x31, 2, false, "1234");
        new SecureStorage(context).login("1234".getBytes());
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        // Seeding with the length makes the content depend only on the length, so reruns compare
        // the same bytes.
        new Random(length).nextBytes(data);
        return data;
    }

    private static String message(ThrowingRunnable runnable) {
        // Expects an SfcException or subclass and hands back its message for an exact comparison.
        return assertThrows(SfcException.class, runnable).getMessage();
    }

    @Test
    public void refusesWrongLicenceAndMissingKey() throws Exception {
        assertEquals("No Secure Flash Card detected", message(() -> new SecureFile(context, "f", true, false, null)));
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), 0x41, 1, false, "1234");
        // High nibble 4 is refused; the next insert rewrites the card file with nibble 3.
        assertEquals("Wrong License Found!", message(() -> new SecureFile(context, "f", true, false, null)));
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), 0x31, 1, false, "1234");
        // Security 1 in the card file means logged in, so this read-mode open with AES on is
        // expected to fail on the null key.
        assertEquals("AES key required and is NULL!", message(() -> new SecureFile(context, "f", false, true, null)));
        // A name inside a directory that doesn't exist must fail too, with any message.
        message(() -> new SecureFile(context, "missing/f", true, false, null));
    }

    @Test
    public void writesReadsAndSeeksPlainAndEncryptedAcrossSectors() throws Exception {
        insertCardAndLogIn();
        byte[] data = data(1000);
        // Both passes share one data array, already patched by the first pass when the AES pass
        // starts; that pass writes and expects the patched bytes, so it stays consistent.
        for (boolean aes : new boolean[] {false, true}) {
            SecureFile file = new SecureFile(context, "f" + aes, false, aes, KEY);
            file.write(data, 0, 1000);
            assertEquals(1000, file.getFilePointer());
            assertEquals(1000, file.length());

            file.seek(600);
            file.write(data, 0, 10);
            assertEquals(610, file.getFilePointer());
            // Mirrors the overwrite in the expected array: bytes 600 to 609 now hold data[0..9],
            // and the length stays 1000.
            System.arraycopy(data, 0, data, 600, 10);

            file.seek(0);
            byte[] buffer = new byte[2000];
            // Asking for 2000 bytes yields only the 1000 that exist; the next read at end of file
            // returns -1.
            assertEquals(1000, file.read(buffer, 0, 2000));
            assertArrayEquals(data, Arrays.copyOf(buffer, 1000));
            assertEquals(-1, file.read(buffer, 0, 2000));

            // Reads bytes 495 to 499 from the middle to check seek followed by a short read.
            file.seek(495);
            assertEquals(5, file.read(buffer, 0, 5));
            assertArrayEquals(Arrays.copyOfRange(data, 495, 500), Arrays.copyOf(buffer, 5));
            // A seek beyond the 1000-byte length is refused rather than extending the file.
            assertEquals("Seek further than file length !", message(() -> file.seek(2000)));
            file.close();
        }
    }

    @Test
    public void readsBlocksToTheEndOfTheFile() throws Exception {
        insertCardAndLogIn();
        byte[] data = data(40000);
        for (boolean aes : new boolean[] {false, true}) {
            SecureFile file = new SecureFile(context, "f" + aes, false, aes, KEY);
            // 31360 is 64 × 490, a multiple of the 490 that setLength demands; the read below
            // still takes only the 100 bytes asked for.
            file.write(data, 0, 31360);
            assertEquals(31360, file.length());
            file.seek(0);
            byte[] buffer = new byte[65536];
            assertEquals(100, file.read(buffer, 0, 100));
            assertArrayEquals(Arrays.copyOf(data, 100), Arrays.copyOf(buffer, 100));

            file.seek(0);
            // Overwriting from 0 with 40000 bytes extends the file past the 31360 written before.
            file.write(data, 0, 40000);
            file.seek(0);
            // A read of one page, 32768 bytes, fills the whole request; the next asks for 32768
            // more but gets the remaining 40000 − 32768 = 7232.
            assertEquals(32768, file.read(buffer, 0, file.getPageSize()));
            assertEquals(7232, file.read(buffer, 32768, 65536 - 32768));
            assertArrayEquals(data, Arrays.copyOf(buffer, 40000));
            assertEquals(-1, file.read(buffer, 0, 65536));
            file.close();

            SecureFile small = new SecureFile(context, "small" + aes, false, aes, KEY);
            small.write(data, 0, 5);
            small.seek(0);
            // A 5-byte file read with a page-sized request returns just its 5 bytes.
            assertEquals(5, small.read(buffer, 0, small.getPageSize()));
            assertArrayEquals(Arrays.copyOf(data, 5), Arrays.copyOf(buffer, 5));
            small.close();
        }
    }

    @Test
    public void truncatesClosesAndDescribes() throws Exception {
        insertCardAndLogIn();
        SecureFile file = new SecureFile(context, "f", false, true, KEY);
        // These are fixed values: a page is 64 sectors of 512 bytes, 32768.
        assertEquals(0x0162, file.getSecureFileVersion());
        assertEquals(512, file.getSectorSize());
        assertEquals(64 * 512, file.getPageSize());
        file.write(data(2000), 0, 2000);
        assertEquals("Setlength requires multiples of 490!", message(() -> file.setLength(1000)));
        // 980 is 2 × 490, so it is accepted; truncation also moves the pointer to the new end, so
        // the next write appends, giving 990.
        file.setLength(980);
        assertEquals(980, file.length());
        assertEquals(980, file.getFilePointer());
        file.write(data(10), 0, 10);
        assertEquals(990, file.length());
        file.close();
        // After close, a second close, a read and a write all fail with the same message.
        assertEquals("File already closed!", message(file::close));
        assertEquals("File already closed!", message(() -> file.read(new byte[1], 0, 1)));
        assertEquals("File already closed!", message(() -> file.write(new byte[1], 0, 1)));
    }

    @Test
    public void writeOnlyModeWritesWithoutLoginAndRefusesTheRest() throws Exception {
        // The card stays logged out with security 2 and no login happens, so the write-only open
        // below needs no PIN.
        ShadowSfcTerminal.insertCard(context.getExternalFilesDir(null), 0x31, 2, false, "1234");
        byte[] data = data(600);
        SecureFile file = new SecureFile(context, "f", true, true, KEY);
        file.write(data, 0, 600);
        // Write-only mode refuses reads, length, any seek but 0 and any setLength but 0.
        assertEquals("File opened write only!", message(() -> file.read(new byte[1], 0, 1)));
        assertEquals("Function not supported in writemode!", message(file::length));
        assertEquals("Only offset 0 in writemode supported!", message(() -> file.seek(1)));
        assertEquals("Only length 0 in writemode supported!", message(() -> file.setLength(490)));
        file.close();

        // After login, a read-mode open with the same key decrypts the 600 bytes, short of the
        // 1000 requested.
        new SecureStorage(context).login("1234".getBytes());
        SecureFile readBack = new SecureFile(context, "f", false, true, KEY);
        byte[] buffer = new byte[1000];
        assertEquals(600, readBack.read(buffer, 0, 1000));
        assertArrayEquals(data, Arrays.copyOf(buffer, 600));
        readBack.close();
    }
}

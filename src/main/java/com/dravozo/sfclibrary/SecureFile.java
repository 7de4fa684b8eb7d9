/*
 * Reads and writes a file kept in 512-byte sectors, each a 22-byte header followed by up to 490
 * payload bytes, with the sector's payload length held big-endian in header bytes 16 and 17. The
 * constructor checks the card over the terminal, then opens the file in one of two ways: through
 * RandomAccessFile in write-only mode, or through the native Direct* calls otherwise, and every
 * later method branches on writeOnly the same way. The field position tracks the raw byte offset
 * in the sectored file, and getFilePointer, seek and setLength convert between it and payload
 * offsets. read and write first seek to the start of position's sector. They then loop over
 * 64-sector batch helpers and fall back to single-sector helpers. With encryption on, each sector
 * is AES/CBC processed from byte 16 onward, with an IV built from its sector number.
 */
package com.dravozo.sfclibrary;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureFile {
    private Context context;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private File file = null;
    private String filePath;
    /**
     * Handle returned by DirectFileOpen and used only in read mode; -1 means no native file is
     * open.
     */
    private int fileHandle = -1;

    private RandomAccessFile randomAccessFile = null;
    /**
     * Raw byte offset into the sectored file, headers included, not a payload offset; payload
     * offset 491, for example, is position 535 (512 + 22 + 1). read and write begin by seeking the
     * file to the start of this position's sector, so position must describe where the next
     * transfer belongs.
     */
    private long position = 0;
    private long savedPosition = 0;
    /**
     * Guards every public operation; it is set only after the file is opened and cleared by close.
     */
    private boolean isOpen = false;
    private byte[] unusedBuffer = null;
    /**
     * Chooses the backend for every operation: true uses randomAccessFile and allows only
     * sequential writes from offset 0, false uses the native handle and allows seeks, reads and
     * writes.
     */
    private boolean writeOnly = false;
    /**
     * One-sector scratch buffers reused by every call on this object, so their contents carry over
     * between calls; the write helpers zero everything past the payload before a sector is
     * written.
     */
    private byte[] writeBuffer = new byte[512];
    private byte[] readBuffer = new byte[512];

    private boolean encrypted = false;
    private Cipher cipher;
    /**
     * Key for every sector; encryptSector and decryptSector build a new Cipher for each sector.
     */
    private SecretKeySpec keySpec;

    /**
     * Native backend for read mode: the constructor treats a handle of -1 from DirectFileOpen as
     * failure, and the read helpers treat -1 from DirectFileRead as end of file.
     */
    private static native int DirectFileTest() throws SfcException;
    private static native int DirectFileOpen(String filePath, boolean write) throws SfcException;
    private static native int DirectFileClose(int fileHandle) throws SfcException;
    private static native long DirectFileRead(int fileHandle, byte[] data, int offset, int size) throws SfcException;
    private static native long DirectFileWrite(int fileHandle, byte[] data, int offset, int size) throws SfcException;
    private static native long DirectFileSeek(int fileHandle, long position) throws SfcException;
    private static native long DirectFileGetLength(int fileHandle);
    private static native int DirectFileSetLength(String filePath, long length);
    private static native long DirectFileGetCurrPos(int fileHandle) throws SfcException;

    private final String sharedPrefsName = "SfcDriver";
    private final String sharedPrefsKey = "SfcDriver";

    /**
     * Opens a secure file with the card.
     * @param context Current application context
     * @param path Filename, may also include a subdirectory
     * @param writeOnly Write only allows subsequent writing only starting at a file beginning(!). Read mode does support seeks.
     * @param enableEncryption If encryption is enable, this function's AesKey parameter is needed
     * @param AesKey AES128 Encryption key used to encrypt the security file
     * @throws SfcException
     */
    public SecureFile(Context context, String path, boolean writeOnly, boolean enableEncryption, byte[] AesKey) throws SfcException {
        this.context = context;
        this.writeOnly = writeOnly;

        String errorString = "";

        // This terminal serves only the checks below and is disconnected in the finally block
        // whatever the outcome.
        SfcTerminal terminal = new SfcTerminal(this.context);
        // Runs before the try block, so an SfcException from it propagates directly, skipping the
        // close and message handling below.
        DirectFileTest();
        encrypted = enableEncryption;
        boolean isCardPresent = terminal.isCardPresent();
        try {
            if (isCardPresent) {
                terminal.connect();
                // The reply must be longer than two bytes, the bits of its first byte above the
                // low nibble must equal 0x30, its second byte must be nonzero, and read mode
                // further requires the second byte to be exactly 0x01.
                byte get_version[] = {(byte)0xFF, (byte)0x70, (byte)0x0, (byte)0x0, (byte)0x0};
                byte response[] = terminal.transmit(get_version);

                if (response.length > 2) {
                    if ((response[0]&~0x0F) != (byte)0x30) {
                        errorString = "Wrong License Found!";
                        throw new SfcException(errorString);
                    }
                    if (response[1] == 0x00) {
                        errorString =  "Security not activated, access insecure!";
                        throw new SfcException(errorString);
                    }
                    if(!writeOnly && response[1] != 0x01) {
                        errorString = "Read access requires login!";
                        throw new SfcException(errorString);
                    }
                } else {
                    errorString =  "No Secure File Storage Found!";
                    throw new SfcException(errorString);
                }

                // The directory comes from the same shared preference that SecureStorage reads,
                // and the .sec suffix is the one SecureStorage lists and deletes by.
                String basePath = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).getString(sharedPrefsKey, "");
                file = new File(basePath + "/" + path + ".sec");
                filePath = file.getAbsolutePath();

                // Write-only mode opens with "rw", which creates a missing file; read mode opens
                // natively with write set, so read mode can also write and seek.
                if (writeOnly) {
                    randomAccessFile = new RandomAccessFile(file, "rw");
                } else {
                    fileHandle = DirectFileOpen(file.getAbsolutePath(), true);
                    if (fileHandle == -1) {
                        errorString = "Could not open file" + file.getAbsolutePath() + " !";
                        throw new SfcException(errorString);
                    }
                }
                // A newly opened file always starts at raw position 0, the start of the first
                // sector.
                position = 0;
                isOpen = true;

                // Only the key is kept here; encryptSector and decryptSector build each sector's
                // IV from its sector number. A key length that AES rejects surfaces only at the
                // first sector operation, wrapped as an SfcException.
                if(encrypted) {
                    byte iv[] =  path.getBytes();
                    if (AesKey == null) {
                        errorString = "AES key required and is NULL!";
                        throw new SfcException(errorString);
                    }
                    keySpec = new SecretKeySpec(AesKey, "AES");
                    cipher = Cipher.getInstance("AES/CBC/NoPadding");
                }
            } else {
                // No card: nothing is opened, and this message is thrown after the finally block.
                errorString = "No Secure Flash Card detected";
            }
        } catch (Exception e) {
            errorString = e.getMessage();
            try {
                close();
            } catch (Exception f) {
            }
        } finally {
            terminal.disconnect();
        }

        if (errorString != "") {
            throw new SfcException(errorString);
        }
    }

    /**
     * Close the secure file. The file is no more accessible until it is opened again.
     * @throws SfcException
     * @throws IOException
     */
    public void close() throws SfcException, IOException {
        // A second close throws rather than being ignored, so callers must track whether the file
        // is still open.
        if (!isOpen) throw new SfcException("File already closed!");
        if (writeOnly) {
            randomAccessFile.close();
        } else {
            DirectFileClose(fileHandle);
        }
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
            }
        }
        isOpen = false;
    }

    /**
     * The secure file's version
     * @return The secure file's version
     * @throws SfcException
     */
    public int getSecureFileVersion() throws SfcException {
        return 0x0162;
    }

    /**
     * The secure file's sector size
     * @return The sector size
     * @throws SfcException
     */
    public int getSectorSize() throws SfcException {
        // Raw sector size including the 22-byte header; each sector carries 490 payload bytes.
        return 512;
    }

    /**
     * The size of pages of a secure file.
     * For optimization reasons, one should always make read/write request with this size to gain high throughput performance.
     * @return The page size
     * @throws SfcException
     */
    public int getPageSize() throws SfcException {
        // 64 raw sectors, 32768 bytes, which is the batch size of readBlocks and writeBlocks; a
        // batch only starts when at least 64 × 490 = 31360 payload bytes are requested at a sector
        // start.
        return 64*512;
    }

    /**
     * Set a new length to the Secure file.
     * This length must be some multiple of 490. If you need arbitrary file sizes, you must round it to a multiple of 490.
     * @param newLength
     * @throws SfcException
     * @throws IOException
     */
    public void setLength(long newLength) throws SfcException, IOException {
        // In write mode only truncation to zero is allowed, and RandomAccessFile does it directly.
        if (writeOnly && newLength != 0) {
            throw new SfcException("Only length 0 in writemode supported!");
        }
        // Checked in both modes, so newLength always covers whole sectors; zero passes.
        if (newLength % 490 != 0) {
            throw new SfcException("Setlength requires multiples of 490!");
        }
        if (writeOnly) {
            randomAccessFile.setLength(newLength);
            position = randomAccessFile.getFilePointer();
        } else {
            // The native call gets the payload length, not a raw size. Afterwards position is read
            // back from the native file pointer and clamped to the end of the new last sector. For
            // example, newLength 980 gives the limit (980 / 490) × 512 = 1024; because of the
            // check above, the remainder term is always 0 here.
            DirectFileSetLength(filePath, newLength);
            position = DirectFileGetCurrPos(fileHandle);
            if (position > (newLength/490) * 512 + ((newLength%490 > 22) ? newLength%490 - 22 : 0)) {
                position = (newLength/490) * 512 + ((newLength%490 > 22) ? newLength%490 - 22 : 0);
            }
        }

    }

    /**
     * Jump within the secure file.
     * The secure file is structured in sectors with each a size of 512 byte, where for 22 byte header data is filled in, resulting in 490 bytes payload data.
     * So if the payload offset is 491, then the sector offset will be calculated by 512+22+1.
     * The seek command can jump to all offsets until the file's end, which is truncated to the current sector's end.
     * Normally, for seeks one must use this function, but in write mode, one can only jump to file start.
     *
     * @param offset Payload offset to jump to
     * @throws SfcException
     * @throws IOException
     */
    public void seek(long offset) throws SfcException, IOException {
        long secOffset;
        long fileSize;
        if (!isOpen) throw new SfcException("File already closed!");
        if (writeOnly && offset != 0) {
            throw new SfcException("Only offset 0 in writemode supported!");
        }
        if (writeOnly) {
            fileSize = randomAccessFile.length();
        } else {
            fileSize = DirectFileGetLength(fileHandle);
        }
        // Whole sectors first: offset 980 gives 2 × 512 = 1024. A multiple of 490 lands on a
        // sector start, where readFromSector later skips the header and writeToSector rewrites it.
        secOffset = (offset/490)*512;
        // secOffset may equal the raw length rounded down to 512, which is the end of file for a
        // 1024-byte file. The payload remainder is not checked against the last sector's length
        // field.
        if (secOffset > (fileSize>>9)<<9) {
            throw new SfcException("Seek further than file length !");
        }
        if (offset % 490 > 0) {
            if (writeOnly) throw new SfcException("Operation unprecise in writemode, use according writemode function!");
            // Inside a sector the header is skipped, so offset 491 gives 512 + 1 + 22 = 535. Write
            // mode refuses this case because there writes only restart at 0.
            secOffset += offset % 490 + 22;
        }
        if (writeOnly) {
            randomAccessFile.seek(secOffset);
        } else {
            DirectFileSeek(fileHandle, secOffset);
        }
        position = secOffset;
    }

    /**
     * Payload length is 490 for every sector before the last, plus the last sector's length field.
     * Subtracting 1 keeps a raw length that is an exact multiple of 512 from pointing past the
     * end: 1024 becomes 1023, giving 490 for sector 0 plus the field of the sector at 512. A raw
     * length of 0 or 1 yields 0 without any read.
     */
    private long getDataLength() throws SfcException, IOException {
        long realFileLength = 0;
        long lastSectorOffset = 0;
        int lastSectorDataLength = 0;
        long filePayloadSize = 0;

        if (!isOpen) throw new SfcException("File already closed!");

        if (writeOnly) {
            realFileLength = randomAccessFile.length();
        } else {
            realFileLength = DirectFileGetLength(fileHandle);
        }
        if (realFileLength > 0) {
            realFileLength -= 1;
        }
        filePayloadSize = (realFileLength/512)*490;
        lastSectorOffset = (realFileLength>>9)<<9;
        lastSectorDataLength = 0;
        // This moves the file pointer past the last sector and overwrites readBuffer. read and
        // write re-seek from position before transferring, so the pointer is not restored here.
        try {
            if (realFileLength > 0) {
                if (writeOnly) {
                    randomAccessFile.seek(lastSectorOffset);
                    randomAccessFile.read(readBuffer, 0, 512);
                } else {
                    DirectFileSeek(fileHandle, lastSectorOffset);
                    DirectFileRead(fileHandle, readBuffer, 0, 512);
                }
                if (encrypted) {
                    decryptSector(readBuffer, 0);
                }
                lastSectorDataLength = ((readBuffer[16]&0xFF)<<8) + (readBuffer[17]&0xFF);
            }
        } catch (SfcException e) {
        }
        return filePayloadSize + lastSectorDataLength;
    }

    /**
     * Get the current size of the Secure file.
     * The file size is exactly, given by any header set length a file has.
     * @return The secure file's size
     * @throws SfcException
     * @throws IOException
     */
    public long length() throws SfcException, IOException {
        long fileLength = 0;
        if (!isOpen) throw new SfcException("File already closed!");
        // Write mode refuses here, although getDataLength itself handles both backends.
        if (writeOnly) {
            throw new SfcException("Function not supported in writemode!");
        } else {
            fileLength = getDataLength();
        }
        return fileLength;
    }

    /**
     * Get the file's current file pointer position.
     * @return The current file pointer
     * @throws SfcException
     */
    public long getFilePointer() throws SfcException {
        long retValue;
        if (!isOpen) throw new SfcException("File already closed!");
        // Converts raw position to a payload offset: 535 gives 1 × 490 + (23 − 22) = 491. A
        // position inside or at the end of a header counts as that sector's payload start, so
        // positions 512 to 534 all give 490.
        retValue = (position/512)*490;
        if (position % 512 > 22) {
            retValue += (position % 512) - 22;
        }
        return retValue;
    }

    /**
     * Encrypts bytes 16 to 511 of the sector at payloadOffset in place, 496 bytes or 31 AES
     * blocks, leaving bytes 0 to 15 in the clear. In the copy that gets encrypted, bytes 18 to 21
     * are replaced by the low four bytes of position >> 9. The IV is 16 bytes, the first eight
     * zero and the last eight the same sector number big-endian. Callers must therefore have
     * position inside the sector being processed.
     */
    private int encryptSector(byte[] buffer, int payloadOffset) throws SfcException {
        try {
            byte secBuffer[] = new byte[512];
            System.arraycopy(buffer, payloadOffset + 22 - 2 - 4, secBuffer,16, 512 - 22 + 2 + 4);
            ByteBuffer bb = ByteBuffer.allocate(16);
            // putLong at index 8 writes big-endian, so array bytes 12 to 15 are the low four bytes
            // of the sector number, for example 00 00 00 02 for raw position 1024.
            bb.putLong(8, position>>9);
            System.arraycopy(bb.array(), 12, secBuffer, 18, 4);

            // A new Cipher for each sector means no CBC chaining carries over from one sector to
            // the next.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(bb.array()));
            cipher.doFinal
                    (
                            secBuffer,
                            16,
                            512 - 22 + 2 + 4,
                            buffer,
                            payloadOffset + 22 - 2 - 4
                    );
        } catch (Exception e) {
            throw new SfcException("Encryption failed: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Inverse of encryptSector over the same 496 bytes, with the IV taken from position >> 9,
     * which must match the position used when the sector was encrypted. Afterwards the length
     * field at bytes 16 and 17 is readable, and bytes 18 to 21 hold the sector number written
     * there by encryption.
     */
    private int decryptSector(byte[] buffer, int payloadOffset) throws SfcException {
        try {
            byte secBuffer[] = new byte[512];
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.putLong(8, position >> 9);

            System.arraycopy(buffer, payloadOffset + 22 - 2 - 4, secBuffer,16, 512 - 22 + 2 + 4);
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(bb.array()));
            cipher.doFinal
                    (
                            secBuffer,
                            16,
                            512 - 22 + 2 + 4,
                            buffer,
                            payloadOffset + 22 - 2 - 4
                    );
        } catch (Exception e) {
            throw new SfcException("Decryption failed: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Reads the 512-byte sector at the current file pointer, which the caller keeps at the start
     * of position's sector, and copies as much payload from position onward as size allows. At a
     * sector start the 22-byte header is skipped by moving position forward. Example: position 535
     * in a sector of length 490 allows 490 + 22 − 23 = 489 bytes. Returns -1 at end of file or
     * when none of the sector's payload is left.
     */
    private long readFromSector(byte[] buf, int offset, int size) throws SfcException, IOException {
        long sectorOffset = position%512;
        long actualReadSize = 0;
        int sectorLength = 0;
        if (writeOnly) {
            actualReadSize = randomAccessFile.read(readBuffer, 0, 512);
        } else {
            actualReadSize = DirectFileRead(fileHandle, readBuffer, 0, 512);
        }

        if(actualReadSize == -1) {
            return -1;
        }
        if (encrypted) {
            decryptSector(readBuffer, 0);
        }
        sectorLength = ((readBuffer[16]&0xFF)<<8) + (readBuffer[17]&0xFF);
        if(sectorOffset == 0) {
            sectorOffset = 22;
            position += 22;
        }
        if (size > (sectorLength + 22 - sectorOffset)) {
            size = (int)(sectorLength + 22 - sectorOffset);
        }
        if(size > 0) {
            System.arraycopy(readBuffer, (int)(sectorOffset), buf, offset, size);
            position += size;
        } else {
            size = -1;
        }
        return size;
    }

    /**
     * Batch path used only at a sector start with at least 31360 payload bytes wanted. It reads 64
     * raw sectors in one call and copies each payload, advancing position by 512 per sector so
     * that decryption uses each sector's own number. At the first sector that was not read or
     * whose length field is not 490, it re-seeks to that sector and returns the bytes copied so
     * far; a return of 0 tells read to use readFromSector.
     */
    private long readBlocks(byte[] buf, int offset, int size) throws SfcException, IOException {
        long sectorOffset = position%512;
        long actualReadSize = 0;
        int sectorsToBeRead = 64;
        if (sectorOffset == 0 && size >= sectorsToBeRead*490) {
            byte tmp[] = new byte[sectorsToBeRead*512];
            if (writeOnly) {
                actualReadSize = randomAccessFile.read(tmp, 0, sectorsToBeRead*512);
            } else {
                actualReadSize = DirectFileRead(fileHandle, tmp, 0, sectorsToBeRead*512);
            }
            // -1 comes only when the read is at end of file at once; short reads are handled
            // sector by sector below.
            if(actualReadSize == -1) {
                return -1;
            }
            for (int i = 0; i < sectorsToBeRead; i++) {
                if(encrypted) {
                    decryptSector(tmp, i*512);
                }
                // a sector past the file's end or not full is left to readFromSector
                if (i*512 >= actualReadSize || ((tmp[i*512 + 16]&0xFF)<<8) + (tmp[i*512 + 17]&0xFF) != 490) {
                    if (writeOnly) {
                        randomAccessFile.seek(position);
                    } else {
                        DirectFileSeek(fileHandle, position);
                    }
                    return i*490;
                }
                System.arraycopy(tmp, 22 + i*512, buf, offset + i*490, 490);
                position += 512;
            }
            return sectorsToBeRead*490;
        }
        return 0;
    }


    /**
     * 
     * The function principle analogous to stream's read function, i.e. partial read (due to EOF), file end exception, and a blocking read operation.
     * While read data is filled into buffer and buffer should be bigger, the functions still only readd the maximum possible amount of data into buffer
     *
     * Where the position is at a sector start and enough data is requested, 64 sectors are read at once, otherwise data is read sector by sector.
     *
     * @param buffer Object where read data is written to
     * @param byteOffset Payload offset, i.e. the array offset inside object where data is written to
     * @param byteCount Amount of data to be read in bytes
     * @return Amount of data actually read
     * @throws SfcException
     * @throws IOException
     */
    public int read(byte[] buffer, int byteOffset, int byteCount) throws SfcException, IOException {
        int remainingBytesToRead;
        int totalBytesRead = 0;
        int offset;
        long sectorAddress;
        long bytesRead = 0;
        boolean firstReadFlag = true;

        if (!isOpen) {
            throw new SfcException("File already closed!");
        }

        if (writeOnly) {
            throw new SfcException("File opened write only!");
        }

        offset = byteOffset;
        remainingBytesToRead = byteCount;

        // The helpers read whole sectors from the file pointer, and other calls such as length may
        // have moved it, so it is reset to the start of position's sector.
        sectorAddress = (position >> 9) << 9;

        if (writeOnly) {
            randomAccessFile.seek(sectorAddress);
        } else {
            DirectFileSeek(fileHandle, sectorAddress);
        }

        // Each round tries the 64-sector batch and falls back to one sector; the loop ends once
        // byteCount bytes are copied or a helper returns -1.
        while (remainingBytesToRead > 0) {
            bytesRead = readBlocks(buffer, offset, remainingBytesToRead);

            if (bytesRead == 0) {
                bytesRead = readFromSector(buffer, offset, remainingBytesToRead);
            }

            // End of data on the first round returns -1, as a stream does; later it returns the
            // count copied so far, so a positive byteCount never yields 0.
            if (bytesRead == -1) {
                if (firstReadFlag) {
                    return -1;
                } else {
                    return totalBytesRead;
                }
            }

            remainingBytesToRead -= bytesRead;
            offset += bytesRead;
            totalBytesRead += bytesRead;

            firstReadFlag = false;
        }

        return totalBytesRead;
    }


    /**
     * Writes one whole sector holding as much of buf as fits from position onward, returning how
     * many payload bytes it took; the file pointer must be at the sector's start. If the sector
     * lies within fileLength and is not fully replaced, it is first read and decrypted and its
     * length field kept. Existing payload beyond the new bytes therefore survives, and the length
     * never shrinks.
     */
    private int writeToSector(long fileLength, byte[] buf, int offset, int size) throws SfcException, IOException {
        long sectorOffset = position%512;
        long sectorAddress = (position>>9)<<9;
        int fileDataLength = 0;
        if(sectorOffset == 0) {
            // Header template for a new sector; bytes 16 and 17 get the length below.
            byte[] sectorHeader = {
                    (byte)0x86,
                    (byte)0x6B,
                    (byte)0x8C,
                    (byte)0xB9,
                    (byte)0xCF,
                    (byte)0xC5,
                    (byte)0xC6,
                    (byte)0x91,
                    (byte)0x95,
                    (byte)0xEB,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0
            };
            // A full 490-byte payload needs nothing from the old sector. A shorter payload reads
            // the old sector only when fileLength, measured when write started, shows that it
            // exists.
            if (size >= 490) {
                size = 490;
            } else if (fileLength > sectorAddress) {
                if (writeOnly) {
                    randomAccessFile.read(writeBuffer, 0, 512);
                } else {
                    DirectFileRead(fileHandle, writeBuffer, 0, 512);
                }
                if (encrypted) {
                    decryptSector(writeBuffer, 0);
                }
                fileDataLength = ((writeBuffer[16]&0xFF)<<8) + (writeBuffer[17]&0xFF);
                // go back to the sector start, the sector is written again below
                if (writeOnly) {
                    randomAccessFile.seek(sectorAddress);
                } else {
                    DirectFileSeek(fileHandle, sectorAddress);
                }
            }
            // Only the header and the new bytes are overwritten, and old payload beyond them stays
            // in writeBuffer. Example: writing 100 bytes over a sector of length 300 keeps length
            // 300 and zeroes bytes 322 to 511.
            System.arraycopy(sectorHeader, 0, writeBuffer, 0, 22);
            System.arraycopy(buf, offset, writeBuffer, 22, size);
            if (size > fileDataLength) {
                fileDataLength = size;
            }
            writeBuffer[16] = (byte) ((fileDataLength >>>  8) & 0xFF);
            writeBuffer[17] = (byte) ((fileDataLength >>> 0) & 0xFF);
            Arrays.fill(writeBuffer, 22 + fileDataLength, 512, (byte)0);
            if (encrypted) {
                encryptSector(writeBuffer, 0);
            }
            if (writeOnly) {
                randomAccessFile.write(writeBuffer, 0, 512);
            } else {
                DirectFileWrite(fileHandle, writeBuffer, 0, 512);
            }
            // Position moves past the header and the new bytes, for example from 1024 to 1146 for
            // 100 bytes. The file pointer is now at the next sector, and the next write call
            // re-seeks to this one.
            position += 22 + size;
            return size;
        }
        // sectorOffset counts the header, so at most 512 − sectorOffset bytes fit, which is the
        // rest of the payload area.
        if (size > 512 - sectorOffset) {
            size = (int)(512 - sectorOffset);
        }
        if(fileLength > sectorAddress) {
            if (writeOnly) {
                randomAccessFile.read(writeBuffer, 0, 512);
            } else {
                DirectFileRead(fileHandle, writeBuffer, 0, 512);
            }
            if (encrypted) {
                decryptSector(writeBuffer, 0);
            }
            fileDataLength = ((writeBuffer[16]&0xFF)<<8) + (writeBuffer[17]&0xFF);
            if (writeOnly) {
                randomAccessFile.seek(sectorAddress);
            } else {
                DirectFileSeek(fileHandle, sectorAddress);
            }

        }
        System.arraycopy(buf, offset, writeBuffer, (int) (sectorOffset), size);
        // The length grows to the new end within the payload if that lies further out:
        // sectorOffset 122 with size 50 gives 150.
        if (sectorOffset + size - 22 > fileDataLength) {
            fileDataLength = (int)(sectorOffset + size - 22);
        }
        writeBuffer[16] = (byte) ((fileDataLength >>>  8) & 0xFF);
        writeBuffer[17] = (byte) ((fileDataLength >>> 0) & 0xFF);
        Arrays.fill(writeBuffer, 22 + fileDataLength, 512, (byte)0);
        if (encrypted) {
            encryptSector(writeBuffer, 0);
        }
        if (writeOnly) {
            randomAccessFile.write(writeBuffer, 0, 512);
        } else {
        DirectFileWrite(fileHandle, writeBuffer, 0, 512);
        }
        position += size;
        return size;
    }

    /**
     * Batch path for at least 31360 payload bytes at a sector start. It builds 64 full sectors
     * with a fixed header template in one 32768-byte array, encrypting each before position
     * advances so that each uses its own sector number, then writes them in one call. Every
     * payload is replaced whole, so existing sectors are never read. Returns 0 when the conditions
     * fail, so that write falls back to writeToSector.
     */
    private int writeBlocks(long fileLength, byte[] buf, int offset, int size) throws SfcException, IOException {
        long sectorOffset = position%512;
        int sectorsToBeWritten = 64;
        if (sectorOffset == 0 && size >= sectorsToBeWritten*490) {
            byte tmp[] = new byte[sectorsToBeWritten*512];
            byte[] sectorHeader = {
                    (byte)0x86,
                    (byte)0x6B,
                    (byte)0x8C,
                    (byte)0xB9,
                    (byte)0xCF,
                    (byte)0xC5,
                    (byte)0xC6,
                    (byte)0x91,
                    (byte)0x95,
                    (byte)0xEB,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0,
                    (byte)0x1,
                    (byte)0xEA,
                    (byte)0,
                    (byte)0,
                    (byte)0x1,
                    (byte)0xEE
            };
            for (int i = 0; i < sectorsToBeWritten; i++) {
                System.arraycopy(sectorHeader, 0, tmp, i*512, 22);
                System.arraycopy(buf, offset + i*490, tmp, i*512 + 22, 490);
                if (encrypted) {
                    encryptSector(tmp, i*512);
                }
                position += 512;
            }
            if (writeOnly) {
                randomAccessFile.write(tmp, 0, sectorsToBeWritten*512);
            } else {
                DirectFileWrite(fileHandle, tmp, 0, sectorsToBeWritten*512);
            }
            return sectorsToBeWritten*490;
        }
        return 0;
    }

    /**
     * Writes data to the secure file.
     * The function works similar the stream class's write function, including all exceptions and full request blocking.
     *
     * For optimizing write, the method used equivalent to the read function:
     * First sector is written. Then if buffer's size requires more sectors, but writing data is aligned, sectors are written as multi sectors at once.
     * Then afterwards the last remaining sectors again are written sector by sector.
     *
     * In write mode, the function must only be called in a sequential manner, other positions are not supported.
     * In read mode, whenever it is possible to assure sector boundaries, then multi sector writes can be done.
     *
     * @param buffer Source data to be written from
     * @param byteOffset Source data offset
     * @param byteCount Amount of data to be written
     * @throws SfcException
     * @throws IOException
     */
    public void write(byte[] buffer, int byteOffset, int byteCount) throws SfcException, IOException {
        int remainingBytesToWrite;
        int offset;
        long sectorAddress;
        long fileLength = 0;
        long bytesWritten = 0;

        if (!isOpen) throw new SfcException("File already closed!");

        offset = byteOffset;
        remainingBytesToWrite = byteCount;
        // The helpers write whole sectors, so work starts at the start of position's sector.
        sectorAddress = (position >> 9) << 9;

        if (writeOnly) {
            // fileLength is taken once; the helpers use it only to decide whether a sector already
            // exists and must be merged.
            fileLength = randomAccessFile.length();
            randomAccessFile.seek(sectorAddress);
        } else {
            fileLength = DirectFileGetLength(fileHandle);
            DirectFileSeek(fileHandle, sectorAddress);
        }


        // Each round writes a batch or one sector. In write mode the caller must keep writes
        // sequential, because seek there only returns to offset 0.
        while (remainingBytesToWrite > 0) {

            bytesWritten = writeBlocks(fileLength, buffer, offset, remainingBytesToWrite);

            if (bytesWritten == 0) {
                bytesWritten = writeToSector(fileLength, buffer, offset, remainingBytesToWrite);
            }
            if (bytesWritten == -1) {
                break;
            }
            remainingBytesToWrite -= bytesWritten;
            offset += bytesWritten;
        }
    }


}

/*
 * Stand-in for the direct file I/O of the native library "secureflashcardplugin": a Robolectric shadow of
 * SecureFile's natives. The real library reads and writes the card's sectors directly; this does plain file I/O
 * through handles.
 */
package com.dravozo.sfclibrary;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each opened file as a RandomAccessFile in a static map, keyed by a handle counted up from
 * zero and shared by all calls until DirectFileClose removes it; the other calls look the handle
 * up and turn an unknown handle or an IOException into SfcException, except DirectFileGetLength,
 * which returns -1.
 */
@Implements(value = SecureFile.class, isInAndroidSdk = false)
public class ShadowSecureFile {

    private static final Map<Integer, RandomAccessFile> files = new HashMap<>();
    private static int nextHandle = 0;

    @Implementation
    protected static int DirectFileTest() {
        return 0;
    }

    @Implementation
    protected static int DirectFileOpen(String filePath, boolean write) {
        try {
            files.put(nextHandle, new RandomAccessFile(filePath, write ? "rw" : "r"));
        } catch (IOException e) {
            return -1;
        }
        return nextHandle++;
    }

    @Implementation
    protected static int DirectFileClose(int fileHandle) throws SfcException {
        try {
            file(fileHandle).close();
        } catch (IOException e) {
            throw new SfcException(e.getMessage());
        }
        files.remove(fileHandle);
        return 0;
    }

    @Implementation
    protected static long DirectFileRead(int fileHandle, byte[] data, int offset, int size) throws SfcException {
        try {
            return file(fileHandle).read(data, offset, size);
        } catch (IOException e) {
            throw new SfcException(e.getMessage());
        }
    }

    @Implementation
    protected static long DirectFileWrite(int fileHandle, byte[] data, int offset, int size) throws SfcException {
        try {
            file(fileHandle).write(data, offset, size);
        } catch (IOException e) {
            throw new SfcException(e.getMessage());
        }
        return size;
    }

    @Implementation
    protected static long DirectFileSeek(int fileHandle, long position) throws SfcException {
        try {
            file(fileHandle).seek(position);
        } catch (IOException e) {
            throw new SfcException(e.getMessage());
        }
        return position;
    }

    @Implementation
    protected static long DirectFileGetLength(int fileHandle) {
        try {
            return file(fileHandle).length();
        } catch (IOException | SfcException e) {
            return -1;
        }
    }

    /** Leaves length / 490 whole sectors. */
    @Implementation
    protected static int DirectFileSetLength(String filePath, long length) {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            // A length of 1000, for example, gives 1000 / 490 = 2 sectors, so the file is cut or
            // grown to 1024 bytes.
            file.setLength(length / 490 * 512);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected static long DirectFileGetCurrPos(int fileHandle) throws SfcException {
        try {
            return file(fileHandle).getFilePointer();
        } catch (IOException e) {
            throw new SfcException(e.getMessage());
        }
    }

    private static RandomAccessFile file(int fileHandle) throws SfcException {
        RandomAccessFile file = files.get(fileHandle);
        if (file == null) {
            throw new SfcException("Invalid file handle " + fileHandle);
        }
        return file;
    }
}

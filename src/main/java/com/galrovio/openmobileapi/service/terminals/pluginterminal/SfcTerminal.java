/*
 * Drives a plug-in secure element card through a native library: the constructor tests a wake lock
 * and then looks for a writable directory where the native driver can open the card, and each
 * candidate is checked by a real request and release. requestSecureElement opens the driver and
 * sends the request exchange, then starts a background keep-alive thread and holds the wake lock
 * while connected. transmit passes APDUs to the card, and releaseSecureElement undoes all of this.
 * transmit, the keep-alive loop and releaseSecureElement all take one shared lock, so a keep-alive
 * call never overlaps a command or the closing sequence.
 */
package com.galrovio.openmobileapi.service.terminals.pluginterminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SfcTerminal {

    private final String emptyString1 = "";
    private final String emptyString2 = "";

    /**
     * APDUs longer than this many bytes are refused by transmit before they reach the native code.
     */
    private final int maxCommandLength = 476;

    /**
     * Holds the directory the native Open call receives; an empty value means no card was found,
     * and requestSecureElement and isSecureElementAvailable check for it.
     */
    private String driverPath = "";
    private byte[] responseData = null;

    private Context context;
    private final String prefsName = "SfcDriver";
    private final String prefsKey = "SfcDriver";

    /**
     * Set when the card answers the request with the local-mode marker; transmit then answers some
     * commands itself.
     */
    private boolean localMode = false;
    /**
     * Volatile because the connection state is read and written from caller threads, not under the
     * keep-alive lock.
     */
    private volatile boolean connected;
    protected boolean available = true;

    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    static {
        // A load failure is stored in loadError instead of thrown, so the class still loads and
        // the failure only appears when a native method is called.
        Throwable error = null;
        try {
            Runtime.getRuntime().loadLibrary("secureflashcardplugin");
        } catch (Throwable e) {
            error = e;
        }
        loadError = error;
    }

    public SfcTerminal(Context context) {

        this.context = context;

        // Acquiring and releasing the lock once tests that wake locks work here; on any failure
        // wakeLock is set to null, and later code then skips it.
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartCardService");
            wakeLock.acquire();
            wakeLock.release();
        } catch (Exception e) {
            wakeLock = null;
        }
        // Driver discovery runs in the constructor, so a new instance already knows whether a card
        // was found.
        locateDriver(context);
    }

    public int getVersionCode() {
        return 355;
    }

    public int getVersion() throws Exception {
        return Version();
    }

    /**
     * A single daemon thread that calls the native KeepAlive every intervalMs milliseconds while
     * the secure element is connected. It is started by requestSecureElement and stopped by
     * releaseSecureElement.
     */
    private static class KeepAliveThread extends Thread {

        private static KeepAliveThread instance = null;

        private KeepAliveThread() {
            setDaemon(true);
        }

        /**
         * Read and written only while the lock is held. transmit leaves it false only when a
         * command fails; the next tick then skips KeepAlive and sets it back to true.
         */
        public static boolean idle = true;
        private static boolean enabled = true;
        public static int intervalMs = 5000;
        private static final Lock lock = new ReentrantLock();

        public static void ensureStarted() {
            if (instance == null && enabled) {
                instance = new KeepAliveThread();
                instance.start();
            }
        }

        public static void shutdown() {
            if (instance != null) {
                instance.interrupt();
                instance = null;
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    sleep(KeepAliveThread.intervalMs);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws, so the flag is set again
                    // before leaving the loop.
                    interrupt();
                    break;
                }
                // Taking the lock makes the thread wait while a transmit or release is in
                // progress, so KeepAlive never runs between a command and its response.
                KeepAliveThread.lock.lock();
                if (KeepAliveThread.idle) {
                    try {
                        KeepAlive();
                    } catch (Exception e) {
                    }
                }
                KeepAliveThread.idle = true;
                KeepAliveThread.lock.unlock();
            }
        }
    }

    @SuppressLint("NewApi")
    private File[] getExternalDirs() {
        // Lists the app-specific external storage directories, using the multi-volume call where
        // the API level has it and a single-entry array on older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getExternalFilesDirs(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new File[]{context.getExternalFilesDir(null)};
        }
        return new File[0];
    }

    /**
     * Stores the found directory so the next constructor can try it first and skip the mount
     * search.
     */
    private void savePath(File file) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefsKey, file.getAbsolutePath());
        editor.commit();
    }

    /**
     * Tries candidate directories in a fixed order: the saved path, every token in /proc/mounts,
     * the output of the mount command, and finally the app-specific external directories. It stops
     * at the first one probeDirectory accepts and sets driverPath to it; all but the saved path
     * are also saved. Returns false and leaves driverPath empty if nothing works.
     */
    private boolean locateDriver(Context context) {

        getExternalDirs();

        // 1. use remembered path
        SharedPreferences settings = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String tryPath = settings.getString(prefsKey, emptyString1);
        if (tryPath != emptyString1 && probeDirectory(new File(tryPath))) {
            driverPath = tryPath + emptyString2;
            return true;
        }

        // 2. get mounts from proc filesystem
        BufferedReader reader = null;
        try {
            File file = new File("/proc/mounts");
            reader = new BufferedReader(new FileReader(file));
            // searchMounts closes the reader itself on both success and end of input; a missing or
            // unreadable /proc/mounts just moves on to the next step.
            if (searchMounts(reader)) {
                reader.close();
                return true;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // 3. fallback: ask mount utility
        reader = runMountCommand();
        if (reader != null && searchMounts(reader)) {
            return true;
        }

        // fallback: try app-specific external paths
        File[] dirs = getExternalDirs();
        // Each directory is created if needed before probing, and a directory that cannot be
        // created is skipped.
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            try {
                File fp = new File(dir.getAbsolutePath() + emptyString2);
                fp.mkdirs();
            } catch (Exception e) {
                continue;
            }

            if (probeDirectory(new File(dir.getAbsolutePath() + emptyString2))) {
                driverPath = dir.getAbsolutePath() + emptyString2;
                savePath(new File(dir.getAbsolutePath() + emptyString2));
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the lines in order and stops at the first line that has a token accepted as a driver
     * directory. That directory becomes driverPath and is saved.
     */
    private boolean searchMounts(BufferedReader reader) {
        File tryPath;
        try {
            String line = "";
            while ((line = reader.readLine()) != null) {
                tryPath = parseMountPath(line);
                if (tryPath != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                    driverPath = tryPath.getAbsolutePath() + emptyString2;
                    savePath(tryPath);
                    return true;
                }
            }
            reader.close();
        } catch (IOException e1) {
        }
        return false;
    }

    private BufferedReader runMountCommand() {

        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec("mount");
            // Waits for the command to finish before its output is read; if the wait is
            // interrupted, the output is still returned.
            process.waitFor();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) { }

        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * Splits on single spaces or tabs, so repeated separators give empty tokens, which are
     * skipped. Each remaining token, such as a mount point or a filesystem type, is probed as a
     * directory, and the first that passes is returned.
     */
    private File parseMountPath(String line) {
        String[] tokens = line.split("[ \t]");
        for (String token : tokens) {
            token.trim();
            if (token.length() == 0) {
                continue;
            }
            File tryPath = new File(token + emptyString2);
            if (probeDirectory(tryPath)) {
                return tryPath;
            }
        }
        return null;
    }

    /**
     * Accepts a directory only if it exists or can be created, is writable, and lets a full
     * request and release of the secure element succeed with driverPath pointed at it. driverPath
     * is set back to its earlier value in both outcomes. On failure the candidate is deleted.
     */
    private boolean probeDirectory(File file) {
        try {
            file.mkdirs();
        } catch (Exception e) {
        }
        if (!file.isDirectory() || !file.canWrite()) {
            return false;
        }

        final String backupPath = driverPath;
        driverPath = file.getAbsolutePath() + emptyString2;

        // try to request secure element from the directory
        try {
            requestSecureElement();
            releaseSecureElement();
        } catch (Exception e) {
            driverPath = backupPath;
            if (file.exists()) {
                file.delete();
            }
            return false;
        }

        driverPath = backupPath;
        return true;
    }

    /**
     * Returns at once if already connected. Each failure after a successful Open closes the driver
     * before throwing, so a failed request leaves nothing open.
     */
    public void requestSecureElement() throws Exception {

        if (connected) {
            return;
        }

        byte[] response;

        if (driverPath.equals(emptyString1)) {
            throw new Exception("No Secure Flash Card detected");
        }

        try {
            if (!Open(driverPath)) {
                throw new Exception("Opening communication file failed");
            }
        } catch (Exception e) {
            throw new Exception("Opening communication file failed: " + e.getMessage());
        }

        try {
            // Send the REQUEST SE command
            response = TransmitFC(new byte[] {});
        } catch (Exception e) {
            try {
                Close();
            } catch (Exception f) { }
            throw new Exception("Requesting the Secure Element failed: REQUEST SE command could not be transmitted.");
        }

        // check response length
        if (response == null || response.length < 2) {
            try {
                Close();
            } catch (Exception e) { }
            throw new Exception("Requesting the Secure Element failed: Invalid response to REQUEST SE command.");
        }

        // check local mode indication
        if ((response[response.length - 2] == 100) && (response[response.length - 1] == 69)) {
            localMode = true;
            response = new byte[] {(byte) 0x90, 0x00};
        }

        // check response code
        if ((response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 0)) {
            // Save the response (if any)
            responseData = new byte[response.length - 2];
            System.arraycopy(response, 0, responseData, 0, response.length - 2);
            available = true;
            connected = true;
        } else {
            try {
                Close();
            } catch (Exception e) { }
            String lSW1 = String.format(emptyString1, response[response.length - 2]);
            String lSW2 = String.format(emptyString1, response[response.length - 1]);
            throw new Exception("Requesting the Secure Element failed: Response to REQUEST SE command is " + lSW1 + " " + lSW2);
        }

        // Start the keep alive thread
        KeepAliveThread.ensureStarted();

        // Acquire the wake lock
        if (wakeLock != null) {
            try {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing unless connected. The thread and wake lock are stopped first; the lock then
     * waits for any KeepAlive call in progress before the final exchange and Close.
     */
    public void releaseSecureElement() {

        if (!connected) { return; }

        // Stop the keep alive thread
        KeepAliveThread.shutdown();

        // Release the wake lock
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) { }
        }

        // wait for a running keep alive call, then send deassert sequence only if file exists
        KeepAliveThread.lock.lock();
        // The closing exchange is sent only if the driver directory still exists, for example when
        // the card has not been removed; Close is attempted either way.
        if ((new File(driverPath)).exists()) {
            try {
                TransmitFC(new byte[] {});
            } catch (Exception e) { }
        }

        // Close the communication file
        try {
            Close();
        } catch (Exception e) { }
        KeepAliveThread.lock.unlock();

        connected = false;
    }

    /**
     * If not connected, runs a full request and release to test the card, so this call can block
     * on native I/O and changes no connection state when it succeeds.
     */
    public boolean isSecureElementAvailable() {
        // If no secure flash card, return false
        if (driverPath.equals(emptyString1)) {
            return false;
        }
        // If the secure element is already requested, return true
        if (connected) {
            return true;
        }
        // Try to obtain the Secure Element
        try {
            requestSecureElement();
            releaseSecureElement();
            return true;
        } catch (Exception e) { }
        // The Secure Element seems to be removed/broken
        releaseSecureElement(); // try to recover
        return false;
    }

    /**
     * Returns the stored array itself, not a copy; it is null until a request succeeds.
     */
    public byte[] getRequestResponse() {
        return responseData;
    }

    public byte[] transmit(byte[] apduCommand) throws Exception {

        // Check if the secure element was requested
        if (!connected) { throw new Exception("Secure Element was not requested."); }

        // Check the command length
        if (apduCommand.length > maxCommandLength) {
            throw new Exception("Command too long.");
        }

        // check if in local mode
        if (localMode) {
            // Simulate the answer to the SELECT command
            if ((apduCommand[0] == 0x00) && (apduCommand[1] == (byte) 0xA4)) {
                return new byte[] {0x6A, (byte) 0x82};
            }
            // Simulate the answer to the MANAGE CHANNEL command
            if ((apduCommand[0] == 0x00) && (apduCommand[1] == 0x70)) {
                return new byte[] {0x68, (byte) 0x81};
            }
            // Any other class byte
            if (apduCommand[0] != (byte) 0xFF) {
                return new byte[] {0x6F, 0x00};
            }
        }

        // The executed operation is not idle
        KeepAliveThread.lock.lock();
        KeepAliveThread.idle = false;
        byte[] response;

        try {
            // Send the APDU command
            response = TransmitSE(apduCommand);
        } catch (Exception e) {
            // Transmitting the command failed
            KeepAliveThread.lock.unlock();
            // The native exception is kept as the cause of the new exception.
            throw new Exception(e);
        }

        // Check response length
        if (response == null || response.length < 2) {
            // No response was received
            KeepAliveThread.lock.unlock();
            throw new Exception("No response received");
        }

        // The executed operation is done
        KeepAliveThread.idle = true;
        KeepAliveThread.lock.unlock();

        // Return the answer to the APDU command
        return response;
    }

    // JNI calls.
    private static native int Version() throws Exception;
    private static native boolean Open(String path) throws Exception;
    private static native void Close() throws Exception;
    private static native byte[] TransmitSE(byte[] command) throws Exception;
    private static native byte[] TransmitFC(byte[] command) throws Exception;
    private static native void KeepAlive() throws Exception;

    private static Throwable loadError;
}

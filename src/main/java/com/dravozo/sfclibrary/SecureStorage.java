/*
 * Checks the card's version reply on construction and remembers the storage directory from shared
 * preferences. It then handles PIN login and logout over the terminal, plus listing and deleting
 * the .sec files that SecureFile opens. The isLoggedIn flag rejects a second login or a logout
 * without a login. When a wake lock could be created, a partial wake lock is held from a
 * successful login until logout.
 */
package com.dravozo.sfclibrary;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class SecureStorage {
    private Context context;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private boolean isLoggedIn = false;
    private final String sharedPrefsName = "SfcDriver";
    private final String sharedPrefsKey = "SfcDriver";

    private String storageDir = null;
    SfcTerminal terminal;

    /**
     * Constructor
     * 
     * @param context
     * 
     * @throws Exception
     */    
        public SecureStorage(Context context) throws Exception {
        this.context = context;
        terminal = new SfcTerminal(this.context);
        String errorString = "";
        
        boolean isCardPresent = false;
        try {
	        // A failure to query presence is only logged and treated as no card.
	        isCardPresent = terminal.isCardPresent();
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            if (isCardPresent) {
            	terminal.connect();
                byte get_version[] = {(byte)0xFF, (byte)0x70, (byte)0x0, (byte)0x0, (byte)0x0};
                byte response[] = terminal.transmit(get_version);
                // Same version checks as the SecureFile constructor, without the read-mode login
                // requirement.
                if (response.length > 2) {
                    if ((response[0]&~0x0F) != (byte)0x30) {
                        errorString = "Wrong License Found!";
                        throw new Exception(errorString);
                    }
                    if (response[1] == 0x00) {
                        errorString =  "Security not activated, access insecure!";
                        throw new Exception(errorString);
                    }
                } else {
                    errorString =  "No Secure File Storage Found!";
                    throw new Exception(errorString);
                }
                storageDir = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).getString(sharedPrefsKey, "");
                // Acquiring and at once releasing tests that the wake lock works; on any failure
                // it is set to null, so login and logout skip it.
                try {
                    powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartCardService");
                    wakeLock.acquire();
                    wakeLock.release();
                } catch (Exception e) {
                	wakeLock = null;
                }
            } else {
                errorString = "No Secure Flash Card detected";
            }
        } catch (Exception e) {
            errorString = e.getMessage();
        } finally {
            try {
            	terminal.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (errorString != "") {
            throw new Exception(errorString);
        }
    }
    
    /**
     * Login function, authenticates user on smart card.
     * @param PIN Pin as byte array of security card
     * @throws Exception
     */
    public void login(byte[] PIN) throws Exception {
    	
    	if (isLoggedIn) throw new Exception("Already logged in!");
    	
    	// Command header followed by the PIN; bytes 4 and 5 are then overwritten with PIN.length +
    	// 1 and PIN.length, so a 4-byte PIN gives a 10-byte command with 5 and 4 there.
    	byte[] header = { (byte)0xFF, (byte)0x30, 0, 0, 0x5, 0x4 };
    	
    	byte[] command = new byte[header.length + PIN.length];
    	
    	System.arraycopy(header, 0, command, 0, header.length);
    	System.arraycopy(PIN, 0, command, header.length, PIN.length);
    	command[4] = (byte) (PIN.length + 1);
    	command[5] = (byte) (PIN.length);
    	
    	terminal.connect();
    	byte response[] = null;
    	try {
    		response = terminal.transmit(command);
    	} finally {
    		terminal.disconnect();
    	}
    	// Success needs status bytes 0x90 0x00, the ISO 7816 success word; any other reply throws
    	// and leaves the login state unchanged.
    	if(response[0] == (byte)0x90) {
    		if(response[1] == 0x00) {
    			if (wakeLock != null) {
    	            try {
    	                if (!wakeLock.isHeld()) {
    	                	wakeLock.acquire();
    	                }
    	            } catch (Exception e) {
    	            }
    	        }
    			isLoggedIn = true;
    			return;
    		}
    	}
        throw new Exception("Login failed");
    }
    
    /** 
     * Get list of all stored secure files.
     * @return List of all stored secure files
     */
    public List<String> getSecureFiles() {
    	// The filter matches .sec in any letter case, but the suffix is only stripped when it is
    	// lower case. A directory that cannot be listed gives null and thus an empty list.
    	File[] files = new File(storageDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".sec"))
					return true;
				else
					return false; 
			}
		});
    	
    	List<String> retValue = new ArrayList<String>();
    	if (files == null) return retValue;
    	for(File f : files) {
    		retValue.add(f.getName().replaceAll("\\.sec$",""));
    	}
    	    	
    	return retValue;
    }

    
    /**
     * Deletes an existing secure file.
     * @param path Relative path of secure file
     * @return True if deleted or false if error occurred
     */
    public boolean deleteSecureFile(String path) {
    	// Same path scheme as SecureFile: storageDir, the relative path, then .sec.
    	return (new File(storageDir + "/" + path + ".sec")).delete();
    }
    
    /**
     * Logout function.
     * @throws Exception
     */
    public void logout() throws Exception{
    	byte command[] = new byte[] { (byte)0xFF, (byte)0x31, 0, 0, 0x0 };
    	byte response[] = null;
    	if (!isLoggedIn) throw new Exception("Already logged out!");
    	
    	// The flag and the wake lock are cleared before the card is asked, so a failed logout
    	// still leaves this object logged out.
    	isLoggedIn = false;
    	if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                	wakeLock.release();
                }
            } catch (Exception e) {
            }
        }
    	terminal.connect();
    	try {
    		response = terminal.transmit(command);
    	} finally {
    		terminal.disconnect();
    	}
    	if(response[0] != (byte)0x90) {
    		throw new Exception("Logout failed");
    	}
    	if(response[1] != 0x00) {
    		throw new Exception("Logout failed");
    	}
    }
    
    
	/** Gets current login state. 
	 * 
	 * @return True if user is logged in. 
	 */
    public boolean loggedIn() {
    	return isLoggedIn;
    }
}

/*
 * Thin facade over a plugin terminal object: every method forwards to one plugin call with
 * unchanged arguments and results. Callers connect, transmit one or more command APDUs and then
 * disconnect, as SecureFile and SecureStorage do around each exchange.
 */
package com.dravozo.sfclibrary;

import android.content.Context;

public class SfcTerminal {
    private com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal pluginTerminal;

    /**
     * Allocates a new terminal object
     * @param context The caller's current context, e.g. current instance of an activity
     */
    public SfcTerminal(Context context) {
        pluginTerminal = new com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal(context);
    }

    public int getTerminalVersion() throws Exception {
        return pluginTerminal.getVersionCode();
    }

    public int getLibVersion() throws Exception {
        return pluginTerminal.getVersion(); 
    }

    /**
     * Connect to smart card.
     * @throws Exception
     */
    public void connect() throws Exception {
        // Must come before transmit; SecureFile and SecureStorage pair it with disconnect in a
        // finally block.
        pluginTerminal.requestSecureElement();
    }


    /**
     * Disconnects the terminal from the currently connected smart card.
     */
    public void disconnect() {
        pluginTerminal.releaseSecureElement();
    }

    /**
     * Gets whether an accessible smart card is present in the smart card reader
     * @return Accessibility of smart card
     */
    public boolean isCardPresent() {
        return pluginTerminal.isSecureElementAvailable();
    }


    /**
     * Gets the ATR of the currently connected smart card
     * @return Current smart card's ATR
     */
    public byte[] getAtr() {
        return pluginTerminal.getRequestResponse();
    }


    /**
     * Sends an APDU to the smart card and receives the card's response
     * @param command Command APDU to be send to smart card
     * @return Response APDU of smart card
     * @throws Exception
     */
    public byte[] transmit(byte[] command) throws Exception {
        // The command is passed through unchanged; callers read the status bytes from the returned
        // response.
        return pluginTerminal.transmit(command);
    }
}

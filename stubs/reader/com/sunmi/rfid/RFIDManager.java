/*
 * Stand-in for the handheld's RFID reader (a device that cannot be had here): the connection to
 * the reader. connect gives a new reader with an empty field; getHelper is null until then.
 */
package com.sunmi.rfid;

import android.content.Context;

public class RFIDManager {
    private static RFIDManager instance;
    private boolean printLog;
    private ReaderHelper helper;

    public static synchronized RFIDManager getInstance() {
        if (instance == null) {
            instance = new RFIDManager();
        }
        return instance;
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    public void connect(Context context) {
        if (helper == null) {
            helper = new ReaderHelper(printLog);
        }
    }

    public void disconnect() {
        helper = null;
    }

    public ReaderHelper getHelper() {
        return helper;
    }
}

/*
 * Stand-in for the handheld's RFID reader (a device that cannot be had here): the callback
 * through which the reader answers the app's commands.
 */
package com.sunmi.rfid;

import android.os.RemoteException;

import com.sunmi.rfid.entity.DataParameter;

public interface ReaderCall {
    /** A command finished; cmd is the command's code. */
    void onSuccess(byte cmd, DataParameter parameter) throws RemoteException;

    /** A tag read during the command cmd; flag 0x01 is a good read. */
    void onTag(byte cmd, byte flag, DataParameter parameter) throws RemoteException;

    /** The command cmd failed with code and msg. */
    void onFiled(byte cmd, byte code, String msg) throws RemoteException;
}

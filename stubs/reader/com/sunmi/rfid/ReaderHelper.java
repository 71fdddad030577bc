/*
 * Stand-in for the handheld's RFID reader (a device that cannot be had here). It holds the tags
 * in the reader's field, each an EPC with an RSSI, which a run or a test puts there (putTag) and
 * takes away (takeTag), and carries out the commands the app sends on them. As a reader does, it
 * answers later: every callback is posted to the main looper after a short delay, to the
 * ReaderCall registered when it is delivered.
 */
package com.sunmi.rfid;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.rfid.entity.DataParameter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReaderHelper {
    private static final byte CMD_WRITE = (byte) 0x82;
    private static final byte CMD_ACCESS_MATCH = (byte) 0x85;
    private static final byte CMD_INVENTORY = (byte) 0x89;
    private static final byte CMD_POWER = (byte) 0x76;
    private static final byte MEM_BANK_EPC = 1;
    private static final byte EPC_WORD_ADDRESS = 2;
    private static final long ANSWER_DELAY_MS = 20;

    private interface Answer {
        void to(ReaderCall call) throws RemoteException;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> field = new LinkedHashMap<>();
    private final boolean printLog;
    private ReaderCall readerCall;
    private String selectedEpc;
    private byte power;

    ReaderHelper(boolean printLog) {
        this.printLog = printLog;
    }

    /** Puts a tag in the reader's field (an EPC in hex, spaces allowed). */
    public void putTag(String epc, int rssi) {
        field.put(normalize(epc), rssi);
    }

    /** Takes a tag out of the field; false when no tag of that EPC is there. */
    public boolean takeTag(String epc) {
        return field.remove(normalize(epc)) != null;
    }

    public void registerReaderCall(ReaderCall call) {
        readerCall = call;
    }

    public void unregisterReaderCall() {
        readerCall = null;
    }

    /** One round: every tag in the field once, then the end of the round. */
    public void realTimeInventory(byte repeat) {
        log("realTimeInventory " + repeat + ": " + field.keySet());
        for (Map.Entry<String, Integer> tag : field.entrySet()) {
            final DataParameter parameter = new DataParameter();
            parameter.putString("tag_epc", spaced(tag.getKey()));
            parameter.putString("tag_rssi", String.valueOf(tag.getValue()));
            answer(call -> call.onTag(CMD_INVENTORY, (byte) 0x01, parameter));
        }
        answer(call -> call.onSuccess(CMD_INVENTORY, new DataParameter()));
    }

    public void setOutputAllPower(byte power) {
        this.power = power;
        log("setOutputAllPower " + power);
        answer(call -> call.onSuccess(CMD_POWER, new DataParameter()));
    }

    /** Selects the tag of that EPC for the commands that follow. */
    public void setAccessEpcMatch(byte epcLen, byte[] epc) {
        selectedEpc = hex(epc, epcLen & 0xff);
        log("setAccessEpcMatch " + selectedEpc);
        answer(call -> call.onSuccess(CMD_ACCESS_MATCH, new DataParameter()));
    }

    public void cancelAccessEpcMatch() {
        selectedEpc = null;
    }

    /** Writes wordCount words of data; only a new EPC (EPC bank, word 2) onto the selected tag. */
    public void writeTag(byte[] password, byte memBank, byte wordAddress, byte wordCount, byte[] data) {
        log("writeTag bank " + memBank + " word " + wordAddress + " onto " + selectedEpc);
        if (memBank != MEM_BANK_EPC || wordAddress != EPC_WORD_ADDRESS
                || selectedEpc == null || !field.containsKey(selectedEpc)) {
            answer(call -> call.onFiled(CMD_WRITE, (byte) 0x01, "no tag selected in the field"));
            return;
        }
        int rssi = field.remove(selectedEpc);
        field.put(hex(data, Math.min(data.length, wordCount * 2)), rssi);
        answer(call -> call.onSuccess(CMD_WRITE, new DataParameter()));
    }

    private void answer(final Answer answer) {
        handler.postDelayed(() -> {
            ReaderCall call = readerCall;
            if (call == null) {
                return;
            }
            try {
                answer.to(call);
            } catch (RemoteException e) {
                Log.w("RFID", e);
            }
        }, ANSWER_DELAY_MS);
    }

    private void log(String msg) {
        if (printLog) {
            Log.d("RFID", msg);
        }
    }

    private static String normalize(String epc) {
        return epc.replace(" ", "").toUpperCase();
    }

    private static String hex(byte[] bytes, int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }

    /** "E20011" as the reader reports it: "E2 00 11". */
    private static String spaced(String epc) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < epc.length(); i += 2) {
            builder.append(i == 0 ? "" : " ").append(epc, i, Math.min(epc.length(), i + 2));
        }
        return builder.toString();
    }
}

package one.widebox.eas.components;

public class StringTool {
    /**
     * Cuts s into pieces of len characters; the last piece holds what is left. For example,
     * ("E2001A", 2) gives {"E2", "00", "1A"}.
     */
    public static String[] stringToStringArray(String s, int len) {
        int count = (s.length() + len - 1) / len;
        String[] pieces = new String[count];
        for (int i = 0; i < count; i++) {
            pieces[i] = s.substring(i * len, Math.min(s.length(), (i + 1) * len));
        }
        return pieces;
    }

    /**
     * Turns the first len hex pieces into bytes; a piece that is not hex throws
     * NumberFormatException.
     */
    public static byte[] stringArrayToByteArray(String[] pieces, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(pieces[i], 16);
        }
        return bytes;
    }
}

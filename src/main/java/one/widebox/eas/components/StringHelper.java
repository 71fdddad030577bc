package one.widebox.eas.components;

public class StringHelper {
    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}

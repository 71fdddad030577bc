/*
 * Compile-time constants: a service endpoint string and two distinct integer codes, 10 and 11.
 */
package one.widebox.eas.internal;

public class ApplicationConstants {
    public static final String URL = "https://demo.inventory.example/inventory/api/MainApi";



    public static final int INFO_OPER_SUCCESS = 10;
    public static final int INFO_OPER_FAIL = 11;
}

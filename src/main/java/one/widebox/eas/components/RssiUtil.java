/*
 * Estimates distance from RSSI with a log-distance formula; -75 gives 10^((75-50)/25) = 10.
 */
package one.widebox.eas.components;

public class RssiUtil {
	private static final double n_Value = 2.5;
	
	private static final double A_Value = 50.0;
	
	public static double getDistance(int rssi) {
		// D = 10 ^ ( (abs(RSSI) - A) / (10 * n) )
		return Math.pow(10, (Math.abs(rssi) - A_Value) / (10 * n_Value));
	}
}

/*
 * Holds process-wide navigation and scan flags in static fields, so every instance reads and
 * writes the same values. The three origin flags (login, registration, scan) are kept mutually
 * exclusive: each origin setter clears the other two, and resetAllDirections clears all three.
 */
package com.quavivia.mobile.rehau.custom;

import com.quavivia.mobile.rehau.coredata.sLog;

public class QRCommon {

	private static boolean fromLogin;
	private static boolean fromRegistration;
	private static boolean fromScan;
	/**
	 * An Integer rather than an int, so getUnrevealedCount returns null until setUnrevealedCount
	 * is first called.
	 */
	private static Integer unrevealedCount;
	private static boolean waitingForPrize;
	private static boolean validScan;

	public boolean isValidScan() {
		return validScan;
	}

	public void setValidScan(boolean validScan) {
		QRCommon.validScan = validScan;
	}

	public Integer getUnrevealedCount() {
		return unrevealedCount;
	}

	public void setUnrevealedCount(Integer unrevealedCount) {
		sLog.w("QrCommon", "unrevealedCount " + unrevealedCount);
		QRCommon.unrevealedCount = unrevealedCount;
	}

	public boolean isWaitingForPrize() {
		return waitingForPrize;
	}

	public void setWaitingForPrize(boolean waitingForPrize) {
		sLog.w("QrCommon", "setWaitingForPrize " + waitingForPrize);
		QRCommon.waitingForPrize = waitingForPrize;
	}

	public boolean isFromRegistration() {
		return fromRegistration;
	}

	/**
	 * The other two flags are cleared even when false is passed, so setFromRegistration(false)
	 * leaves all three origins false.
	 */
	public void setFromRegistration(boolean fromRegistration) {
		QRCommon.fromRegistration = fromRegistration;
		resetFromLogin();
		resetFromScan();
	}

	public boolean isFromLogin() {
		return fromLogin;
	}

	public void setFromLogin(boolean fromLogin) {
		QRCommon.fromLogin = fromLogin;
		resetFromScan();
		resetFromRegistration();
	}

	public boolean isFromScan() {
		return fromScan;
	}

	/**
	 * Setting any origin true leaves exactly that one true; setting it false leaves none.
	 */
	public void setFromScan(boolean fromScan) {
		QRCommon.fromScan = fromScan;
		resetFromLogin();
		resetFromRegistration();
	}

	public void resetAllDirections() {
		resetFromRegistration();
		resetFromLogin();
		resetFromScan();
	}

	private void resetFromRegistration() {
		fromRegistration = false;
	}

	private void resetFromLogin() {
		fromLogin = false;
	}

	private void resetFromScan() {
		fromScan = false;
	}

	@Override
	public String toString() {
		// Reports only the three origin flags; the count, prize and scan-validity state are left
		// out.
		String response = " fromLogin = " + fromLogin + " fromRegistration= " + fromRegistration + " fromScan= "
				+ fromScan;
		return response;
	}
}

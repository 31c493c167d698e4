/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar.Config): scanner setting names.
 */
package net.sourceforge.zbar;

public class Config {

	/**
	 * ZBar's Config names more settings than these two.
	 */
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;

	private Config() {
	}
}

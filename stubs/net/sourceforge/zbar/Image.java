/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar.Image): a camera frame to scan. With
 * format "Y800" the first width*height bytes of the data are the greyscale (luminance) plane,
 * which is also how an NV21 preview frame begins.
 */
package net.sourceforge.zbar;

public class Image {

	final int width;
	final int height;
	byte[] data;

	/**
	 * The format is ignored: ImageScanner here always reads the data as a luminance plane.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

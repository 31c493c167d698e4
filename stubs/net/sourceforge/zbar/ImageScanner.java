/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar.ImageScanner), whose native scanner
 * is not to be had here. scanImage hands the frame's luminance plane to ZXing core, which does
 * the decoding.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {

	private SymbolSet results = new SymbolSet();

	/**
	 * ZXing scans the whole frame, so the scan density settings (the only ones the app sets)
	 * change nothing here.
	 */
	public void setConfig(int symbol, int config, int value) {
	}

	/** Decodes the image and returns the number of symbols found (0 or 1). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			// ZXing throws when nothing is found and reads at most one barcode, where ZBar's
			// scanImage counts every symbol in the frame.
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// nothing found in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}

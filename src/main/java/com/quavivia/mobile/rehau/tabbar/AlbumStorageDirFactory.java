/*
 * Declares one operation, implemented by subclasses: resolve an album name to a File directory.
 */
package com.quavivia.mobile.rehau.tabbar;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}

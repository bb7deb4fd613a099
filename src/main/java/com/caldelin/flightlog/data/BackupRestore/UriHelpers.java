package com.caldelin.flightlog.data.BackupRestore;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Resolves a URI to a local file.
 */
public class UriHelpers {
	/**
	 * Gives the file behind a file: URI, or null for any other URI.
	 */
	public static File getFileForUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
			return new File(uri.getPath());
		}
		return null;
	}
}

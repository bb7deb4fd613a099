package com.caldelin.flightlog.data.BackupRestore;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client, built from the linked account's access token.
 */
public class DropboxClientFactory {
	private static DbxClientV2 sDbxClient;

	public static void init(String accessToken) {
		if (sDbxClient == null) {
			sDbxClient = new DbxClientV2(DbxRequestConfig.newBuilder("FlightLog").build(), accessToken);
		}
	}

	public static DbxClientV2 getClient() {
		if (sDbxClient == null) {
			throw new IllegalStateException("Client not initialized.");
		}
		return sDbxClient;
	}
}

/*
 * Downloads one Dropbox file into the app cache as flightlog_data.db off the UI thread, then
 * restores the database from it on the UI thread. onPreExecute shows a progress dialog, and
 * doInBackground writes the file and records any failure in mException. onPostExecute then
 * dismisses the dialog and turns the outcome into exactly one Callback call. On success, the
 * restore runs before the broadcast and onDownloadComplete, so listeners only hear about a
 * database that is already in place.
 */
package com.caldelin.flightlog.data.BackupRestore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DropboxDownloadFileTask extends AsyncTask<Metadata, Void, File> {

	private final Context mContext;
	private final DbxClientV2 mDbxClient;
	private final Callback mCallback;
	/**
	 * This field is set on the background thread and read in onPostExecute, which AsyncTask runs
	 * after doInBackground has returned.
	 */
	private Exception mException;
	private final ProgressDialog mDialog;

	public interface Callback {
		void onDownloadComplete(File result);
		void onError(Exception e);
	}

	public DropboxDownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
		mContext = context;
		mDbxClient = dbxClient;
		mCallback = callback;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Downloading Database");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mDialog.show();
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		mDialog.dismiss();

		// The broadcast and completion callback run only when no exception was recorded and the
		// restore succeeded. A failed restore is reported as an error with no exception.
		if (mException != null) {
			mCallback.onError(mException);
		} else if (!DatabaseImportExport.restoreDatabase(mContext, mContext.getCacheDir().getAbsolutePath() + "/flightlog_data.db")) {
			mCallback.onError(null);
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction("com.caldelin.flightlog.databasedownloaded");
			mContext.sendBroadcast(broadcast);

			mCallback.onDownloadComplete(result);
		}
	}

	@Override
	protected File doInBackground(Metadata... params) {
		// Only the first Metadata argument is used, and any extra arguments are ignored.
		Metadata metadata = params[0];

		try {
			File path = new File(mContext.getCacheDir().getAbsolutePath());
			File file =new File(path, "flightlog_data.db");
			// Make sure the cache directory exists.
			if (!path.exists()) {
				if (!path.mkdirs()) {
					mException = new RuntimeException("Unable to create directory: " + path);
				}
			} else if (!path.isDirectory()) {
				mException = new IllegalStateException("Download path is not a directory: " + path);
				// If the cache path exists but is not a directory, the task stops with no
				// download, and onPostExecute reports this exception.
				return null;
			}

			if(file.exists()) {
				// Any earlier downloaded copy is removed so that the file holds only the new
				// download.
				file.delete();
			}

			// Download the file.
			try (OutputStream outputStream = new FileOutputStream(file, false)) {
				// The remote file is addressed by its lowercased path, and whatever its remote
				// name, it is saved locally as flightlog_data.db.
				mDbxClient.files().download(metadata.getPathLower()).download(outputStream);
				outputStream.flush();
				outputStream.close();
			}

			return file;
		} catch (DbxException | IOException e) {
			mException = e;
			e.printStackTrace();
		}

		// Reached after a Dropbox or I/O failure, whose exception is already stored for
		// onPostExecute to report.
		return null;
	}
}

/*
 * Uploads a local file to a Dropbox folder off the UI thread while a progress dialog is showing.
 * doInBackground resolves the local file from a URI string and uploads it, storing any failure in
 * mException. onPostExecute dismisses the dialog and calls the Callback once, with either the
 * uploaded file's metadata or an error.
 */
package com.caldelin.flightlog.data.BackupRestore;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxUploadFileTask extends AsyncTask<String, Void, FileMetadata> {

	private final Context mContext;
	private final DbxClientV2 mDbxClient;
	private final DropboxUploadFileTask.Callback mCallback;
	private Exception mException;
	private final ProgressDialog mDialog;

	public interface Callback {
		void onUploadComplete(FileMetadata result);
		void onError(Exception e);
	}

	public DropboxUploadFileTask(Context context, DbxClientV2 dbxClient, DropboxUploadFileTask.Callback callback) {
		mContext = context;
		mDbxClient = dbxClient;
		mCallback = callback;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Uploading Database");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mDialog.show();
	}

	@Override
	protected void onPostExecute(FileMetadata result) {
		super.onPostExecute(result);
		mDialog.dismiss();

		if (mException != null) {
			mCallback.onError(mException);
		} else if (result == null) {
			// A null result with no recorded exception means the URI did not resolve to a local
			// file, so the error carries no exception.
			mCallback.onError(null);
		} else {
			mCallback.onUploadComplete(result);
		}
	}

	@Override
	protected FileMetadata doInBackground(String... params) {
		// The first parameter is the URI of the local file as a string, and the second is the
		// remote folder path.
		Uri uri = Uri.parse(params[0]);
		File file = UriHelpers.getFileForUri(mContext, uri);

		if (file != null) {
			String remoteFolderPath = params[1];

			// Note - this is not ensuring the name is a valid dropbox file name
			String remoteFileName = file.getName();

			try (InputStream inputStream = new FileInputStream(file)) {
				// The remote path is the folder, a slash and the local file name. OVERWRITE mode
				// replaces any file of that name already in the folder instead of creating a
				// renamed copy.
				return mDbxClient.files().uploadBuilder(remoteFolderPath + "/" + remoteFileName)
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(inputStream);
			} catch (DbxException | IOException e) {
				mException = e;
			}
		}

		return null;
	}
}

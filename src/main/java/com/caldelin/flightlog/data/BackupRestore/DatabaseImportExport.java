package com.caldelin.flightlog.data.BackupRestore;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.caldelin.flightlog.data.DBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseImportExport {

	/* Returns the app's database file, or null if the cache path is not writable */
	public static File writeDatabaseToFile(Context context) {

		try {
			// The whole path, including the file name, is passed to mkdirs below.
			String exported_database_str = context.getCacheDir().getAbsolutePath() + "/flightlog_data.db";
			File path = new File(exported_database_str);

			File database = null;
			//check if we can write
			path.mkdirs();
			database = context.getDatabasePath(DBManager.DB_NAME);

			if (!path.canWrite()) {
				return null;
			}

			return database;

		} catch (Exception e) {

			// Toast needs a thread with a Looper, so this is expected to run on the main thread.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			return null;
		}
	}

	/**
	 * Returns false if external storage is not mounted, the database file is absent, or the copy
	 * throws an IOException.
	 */
	public static boolean restoreDatabase(Context context, String exportLocation)
	{
		//check if storage is mounted
		if (!SdIsPresent())
		{
			return false;
		}
		else
		{
			// Cleanup runs before the existence check, so even a later false return happens after
			// cleanup.
			DBManager.cleanup();
		}

		String exported_database_str = context.getCacheDir().getAbsolutePath();
		File path = new File(exported_database_str);


		File dbFile = new File(path, "flightlog_data.db");    //get the exported db location in our app cache
		File database_restore = null;


		database_restore = context.getDatabasePath(DBManager.DB_NAME);

		if (!database_restore.exists())
		{
			Log.d("DBManager", "File does not exist");
			return false;
		}

		try
		{

			//copy the file from the apps cache dir over the database
			dbFile.createNewFile();
			copyFile(dbFile, database_restore);

			//update SQL manager connections
			new DBManager(context);
			DBManager.fireDataChanged();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The destination is truncated on open. Both channels are closed even if the transfer throws.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
		FileChannel outChannel = new FileOutputStream(destFile).getChannel();
		try
		{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * True only for the MEDIA_MOUNTED state. A read-only mount returns false.
	 */
	public static boolean SdIsPresent() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
}

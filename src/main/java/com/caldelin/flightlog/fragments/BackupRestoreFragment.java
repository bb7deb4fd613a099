/*
 * Links the app to Dropbox and backs up or restores the flight log database there. Tapping the
 * link button clears any stored token and starts the Dropbox OAuth flow. When the screen resumes,
 * resumeDropbox takes a token from the preferences or from Auth, saves it, and starts
 * InitDropboxTask. That task sets up the shared DropboxClientFactory client off the main thread,
 * then switches the buttons to the linked state. Backup and restore stay disabled until then, and
 * each asks for confirmation before starting its upload or download task; pausing clears the token
 * and unlinks the buttons again.
 */
package com.caldelin.flightlog.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.caldelin.flightlog.R;
import com.caldelin.flightlog.data.BackupRestore.DatabaseImportExport;
import com.caldelin.flightlog.data.BackupRestore.DropboxClientFactory;
import com.caldelin.flightlog.data.BackupRestore.DropboxDownloadFileTask;
import com.caldelin.flightlog.data.BackupRestore.DropboxUploadFileTask;
import com.caldelin.flightlog.data.DBManager;

import java.io.File;

public class BackupRestoreFragment extends BaseFragment {
    Button dropbox_btn;
    Button backup;
    Button restore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the layout is built here; the buttons are looked up in onActivityCreated, after
        // this view is in the activity's hierarchy.
        View view = inflater.inflate(R.layout.backup_restore_layout, container,
                false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new DBManager(getActivity());

        // Found through the activity rather than the returned view, which works because the
        // fragment's view is attached by the time onActivityCreated runs.
        dropbox_btn = (Button)getActivity().findViewById(R.id.dropbox);
        dropbox_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored token is dropped before linking, so every press goes through a fresh
                // OAuth authorization whose result is read in resumeDropbox.
                clearToken();
                initDropbox();
            }
        });

        backup = (Button)getActivity().findViewById(R.id.backup);
        // Stays disabled until setLoggedIn(true) after a client has been set up.
        backup.setEnabled(false);
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setMessage(getResources().getString(R.string.export_data_confirmation))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Starts the backup only after the user confirms.
                                uploadFileToDropbox();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        restore = (Button)getActivity().findViewById(R.id.restore);
        restore.setEnabled(false);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Same confirmation pattern as backup, with its own message.
                builder.setMessage(getResources().getString(R.string.import_data_confirmation))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Starts the restore only after the user confirms.
                                downlaodFileFromDropbox();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        TextView descriptionTop = (TextView)getActivity().findViewById(R.id.description_top);
        TextView descriptionBackup = (TextView)getActivity().findViewById(R.id.description_backup);
        TextView descriptionRestore = (TextView)getActivity().findViewById(R.id.description_restore);

        FontLoader.getInstance(getActivity()).applyBoldFont(dropbox_btn, backup, restore);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the Dropbox authorization screen lands here, which is where a new token
        // is picked up.
        resumeDropbox();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause unlinks: the token is removed and backup and restore are disabled.
        clearToken();
    }

    /**
     * Checks only that a token is stored in the preferences, not that Dropbox accepts it.
     */
    protected boolean hasToken() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    private void resumeDropbox() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String accessToken = prefs.getString("access-token", null);

        // A stored token wins; otherwise the token from the last authorization, if any, is saved
        // so later hasToken calls see it.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                new InitDropboxTask().execute(accessToken);
            }
        } else {
            new InitDropboxTask().execute(accessToken);
        }

        // With no token the buttons go straight to the unlinked state; with one, InitDropboxTask
        // sets the state when it finishes.
        if(hasToken() == false) {
            setLoggedIn(false);
        }
    }

    /**
     * Takes the access token as its single parameter and sets up the Dropbox client without
     * blocking the UI thread.
     */
    private class InitDropboxTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button shows "Connecting..." and cannot be pressed until onPostExecute picks the
            // final state.
            dropbox_btn.setEnabled(false);
            dropbox_btn.setText("Connecting...");
        }

        @Override
        protected Void doInBackground(String... multiParams) {
            String accessToken = multiParams[0];
            // Runs on a background thread, so it must not touch any view.
            initAndLoadData(accessToken);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A screen left while the task ran has no activity; its next resume starts a new task.
            if(getActivity() == null) {
                return;
            }
            // The linked state follows the stored token at the moment the task finishes, not the
            // token the task started with.
            if(hasToken()) {
                setLoggedIn(true);
            } else {
                setLoggedIn(false);
            }
        }
    }

    private void clearToken() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Removes only the token key from the shared preferences file.
        prefs.edit().remove("access-token").apply();
        setLoggedIn(false);
    }

    private void initAndLoadData(String accessToken) {
        // The client is built from the token first; getClient then returns that shared client,
        // which the upload and download methods later fetch again.
        DropboxClientFactory.init(accessToken);
        DropboxClientFactory.getClient();
    }

    /**
     * Preferences file read and written by hasToken, resumeDropbox and clearToken; mode 0 opens it
     * privately to the app.
     */
    private static final String ACCOUNT_PREFS_NAME = "dropbox_prefs";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private void initDropbox() {
        // Leaves for the Dropbox authorization screen; the token comes back through Auth and is
        // read in onResume.
        Auth.startOAuth2Authentication(getActivity(), APP_KEY);
    }

    private void setLoggedIn(boolean loggedIn) {
        // Linked disables the link button and enables backup and restore; unlinked does the
        // reverse, so the two groups are never enabled together.
        if(loggedIn) {
            dropbox_btn.setText("Dropbox Linked");
            dropbox_btn.setEnabled(false);
            backup.setEnabled(true);
            restore.setEnabled(true);
        } else {
            dropbox_btn.setText("Link with Dropbox");
            dropbox_btn.setEnabled(true);
            backup.setEnabled(false);
            restore.setEnabled(false);
        }
    }

    private void uploadFileToDropbox() {
        // Copies the database to a local file first; that file is what gets uploaded.
        File backupFile = DatabaseImportExport.writeDatabaseToFile(getActivity());
        if(Uri.fromFile(backupFile) != null) {
            // Each callback reports its outcome in the log and a short toast.
            new DropboxUploadFileTask(getActivity(), DropboxClientFactory.getClient(), new DropboxUploadFileTask.Callback() {
                @Override
                public void onUploadComplete(FileMetadata result) {
                    Log.d("BackupRestoreFragment", "Upload complete.");
                    Toast.makeText(getActivity(), "Database uploaded successfully!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    Log.d("BackupRestoreFragment", "Upload error.");
                    Toast.makeText(getActivity(), "An error occurred uploading database.", Toast.LENGTH_SHORT).show();
                }
            }).execute(backupFile.toURI().toString(), "/FlightLog Backup");
        }
    }

    private void downlaodFileFromDropbox() {
         // The callbacks only report success or failure.
         new DropboxDownloadFileTask(getActivity(), DropboxClientFactory.getClient(), new DropboxDownloadFileTask.Callback() {
             @Override
             public void onDownloadComplete(File result) {
                 Log.d("BackupRestoreFragment", "Download complete.");
                 Toast.makeText(getActivity(), "Database downloaded successfully!", Toast.LENGTH_SHORT).show();
             }

             @Override
             public void onError(Exception e) {
                 Log.d("BackupRestoreFragment", "Download error.");
                 Toast.makeText(getActivity(), "An error occurred downloading database.", Toast.LENGTH_SHORT).show();
             }
         }).execute(FileMetadata.newBuilder("flightlog_data.db")
                 .withPathLower("/FlightLog Backup/flightlog_data.db").build());
    }
}

/*
 * Asks the user whether to install a newer build of the app and, on yes, downloads the package and
 * hands it to the system installer. createAndShow records whether the prompt came from a timer and
 * shows the dialog on the UI thread. The positive button calls upgradeApplication, which does all
 * network and file work inside a WaitingDialog completion check. That check deletes any earlier
 * download, gets a download URL from the JSON API, streams the response into an app file, checks
 * its size, then launches the installer and ends the process. Each failure path calls
 * createSession instead.
 */
package com.brametor.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brametor.R;
import com.brametor.business.JsonClient;
import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.common.PacketBuffer;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.WaitingDialog;
import com.brametor.utils.AppConfig;
import com.brametor.utils.Helper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class UpgradeDialogFragment extends DialogFragment {

    /****************************************
     * Variables
     ****************************************/

    private static boolean upgradeFromTimer;

    /**
     * Set to true once the dialog is dismissed; volatile so a read on another thread sees the
     * write without locking.
     */
    private volatile boolean isFinished = false;

    /****************************************
     * Constructors, etc
     ****************************************/

    public UpgradeDialogFragment() {
        // DialogFragment needs a public no-argument constructor so the framework can recreate it,
        // for example after a configuration change.
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateDialog has already run by this point, so getDialog() returns the AlertDialog.
        // Touches outside it are ignored, while the back key still cancels it and reaches
        // onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.upgrade)
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Cancelling, rather than dismissing, makes the fragment's onCancel run,
                        // which may open a session.
                        UpgradeDialogFragment.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // AlertDialog closes itself after a button click, so the download runs
                        // under the WaitingDialog rather than this prompt.
                        upgradeApplication();
                    }
                });

        return builder.create();
    }

    public void upgradeApplication() {

        // Flags the business controller as updating before any download work starts.
        AppGlobal.businessController.updateIsUpdating(true);

        new WaitingDialog(AppGlobal.mainActivity.getString(R.string.app_name), AppGlobal.mainActivity.getString(R.string.upgrading), new WaitingDialog.CompletionChecker() {

            @Override
            public boolean checkCompletion() {

                // Stays null unless the download passes the size check below. Its value decides
                // between installing and createSession at the end.
                File upgradeFile = null;

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection httpConnection = null;

                try {

                    try {

                        // Removes a leftover package from an earlier attempt. Errors here are
                        // swallowed so they never block the download.
                        final File previousFile = AppGlobal.mainActivity.getFileStreamPath(AppConfig.UPGRADE_APK_NAME);
                        if (previousFile.exists() && previousFile.isFile()) {

                            boolean success = previousFile.delete();
                            Helper.log("found previous file, deleting it [success=" + success + "]");
                        } else {

                            Helper.log("no previous file");
                        }
                    } catch (Exception e) {

                        // ignore
                    }

                    JsonClient json = new JsonClient();

                    Bundle params = new Bundle();
                    // Asks download_apk for subtype 1. The reply's first object must carry
                    // download_url.
                    params.putInt("subtype", 1);

                    JSONArray data = json.read(JsonClient.ApiMethod.download_apk, params);
                    // A null reply means the API call failed, so the code falls back to creating a
                    // session and reports completion.
                    if (data == null) {
                        FileLog.Logd("BusinessController", "Upgrade file download_apk call failed");

                        AppGlobal.businessController.createSession();
                        return true;
                    }

                    // A missing first element or key throws a JSON exception. The outer catch logs
                    // it, and the session fallback at the end then runs.
                    final String downloadUri = data.getJSONObject(0).getString("download_url");
                    if (downloadUri == null || downloadUri.length() == 0) {
                        FileLog.Logd("BusinessController", "Upgrade file download URI is empty");

                        AppGlobal.businessController.createSession();
                        return true;
                    }

                    final URL url = new URL(downloadUri);
                    httpConnection = (HttpURLConnection)url.openConnection();

                    httpConnection.connect();

                    // Expected HTTP response code 200: OK
                    if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        FileLog.Logd("BusinessController", "Upgrade file unexpected response code %d %s", httpConnection.getResponseCode(), httpConnection.getResponseMessage());

                        AppGlobal.businessController.createSession();
                        return true;
                    }

                    // getContentLength returns -1 when the server sends no length. The loop and
                    // the size check below treat that case separately.
                    final int downloadSize = httpConnection.getContentLength();
                    input = httpConnection.getInputStream();

                    // Write in private mode (MODE_PRIVATE = 0) for Android >= 7.0, otherwise use MODE_WORLD_READABLE
                    int fileMode = (Build.VERSION.SDK_INT <= 23) ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE;
                    output = AppGlobal.mainActivity.openFileOutput(AppConfig.UPGRADE_APK_NAME, fileMode);

                    // A buffer from the global media allocator is reused for every chunk, and each
                    // read fills its backing array directly.
                    final PacketBuffer buffer = GlobalContext.mediaAllocator.LockBuffer();

                    // database counts bytes already written and dataOffset counts bytes now in the
                    // buffer. bufferSize is how many to collect before the next write, never more
                    // than what remains of a known length.
                    int database = 0;
                    int dataOffset = 0;
                    int bufferSize = (downloadSize < 0) ? buffer.Size() : Math.min(downloadSize, buffer.Size());

                    while (true) {
                        // read may return fewer bytes than asked, so dataOffset advances until the
                        // buffer slice is full.
                        int dataTotal = input.read(buffer.Buffer().array(), dataOffset, bufferSize - dataOffset);
                        // Download finished
                        if (dataTotal == -1) {
                            // At end of stream the partly filled buffer is written out; with an
                            // unknown length this is the only exit.
                            output.write(buffer.Buffer().array(), 0, dataOffset);
                            break;
                        }

                        dataOffset += dataTotal;

                        if (dataOffset == bufferSize) {
                            database += bufferSize;

                            // Write received data in the upgrade file
                            output.write(buffer.Buffer().array(), 0, bufferSize);

                            // Prepare the next buffer data
                            bufferSize = (downloadSize < 0) ? buffer.Size() : Math.min(downloadSize - database, buffer.Size());
                            // Example with length 10000 and a 4096-byte buffer: chunks of 4096,
                            // 4096 and 1808 are written, database reaches 10000 and bufferSize
                            // becomes 0. The loop then ends without waiting for end of stream.
                            if (bufferSize == 0) {
                                break;
                            }

                            dataOffset = 0;
                        }
                    }

                    try {
                        // Closed here so the length check below sees every byte on disk; the
                        // finally block closes it again only as a fallback.
                        output.flush();
                        output.close();
                    } catch (Exception e) {
                        // ignore
                    }

                    final File file = AppGlobal.mainActivity.getFileStreamPath(AppConfig.UPGRADE_APK_NAME);
                    // A known length must match exactly, and an unknown one only needs a non-empty
                    // file. Otherwise upgradeFile stays null and the session fallback runs.
                    if (file.exists() && ((downloadSize < 0) ? file.length() > 0 : file.length() == downloadSize)) {
                        upgradeFile = file;
                    } else {
                        FileLog.Logd("BusinessController", "Upgrade file download failed: exists %d, size %d (http size %d)", file.exists() ? 1 : 0, file.length(), downloadSize);
                    }
                } catch (Exception ex) {
                    FileLog.Logd("BusinessController", "upgradeApplication exception: " + ex.toString());
                } finally {
                    // Streams and the connection are released on every path, including the early
                    // returns above.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }

                if (upgradeFile != null) {
                    Helper.log("app upgrade: " + upgradeFile.exists() + " - " + upgradeFile.isFile() + " - " + upgradeFile.length() + " - " + upgradeFile.canRead() + " - " + upgradeFile.canWrite() + " - " + upgradeFile.canExecute() + " - " + upgradeFile.getAbsolutePath());

                    Uri uri;
                    // Up to SDK 23 the installer gets a plain file: Uri to the world-readable
                    // file. Above that, it gets a FileProvider content Uri, with read and write
                    // access granted to the two installer package names.
                    if (Build.VERSION.SDK_INT <= 23) {
                        uri = Uri.fromFile(upgradeFile);
                    } else {
                        uri = FileProvider.getUriForFile(AppGlobal.mainActivity, AppConfig.FILE_PROVIDER, upgradeFile);
                        AppGlobal.mainActivity.grantUriPermission("com.google.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        AppGlobal.mainActivity.grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The installer starts in a new task. This activity then finishes and
                    // System.exit ends the process, so the return below is reached only when no
                    // file was installed.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppGlobal.mainActivity.startActivity(installIntent);
                    AppGlobal.mainActivity.finish();
                    System.exit(0);
                } else {

                    AppGlobal.businessController.createSession();
                }

                return true;
            }
        });
    }

    /****************************************
     * Event handlers
     ****************************************/

    public void onCancel(DialogInterface dialog) {

        // upgradeFromTimer is static and was set by the latest createAndShow call. A timer-driven
        // prompt that is cancelled opens no session here.
        if (!upgradeFromTimer) {

            AppGlobal.businessController.createSession();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        isFinished = true;
    }

    /****************************************
     * Public methods
     ****************************************/

    public static void createAndShow(boolean bFromTimer) {

        // Stored before posting so the onCancel of the dialog about to be shown reads this call's
        // value.
        upgradeFromTimer = bFromTimer;

        // Fragment transactions must run on the main thread, so the show is posted and this method
        // can be called from any thread.
        AppGlobal.mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                DialogFragment dialogFragment = new UpgradeDialogFragment();
                dialogFragment.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_upgrade");
            }
        });
    }
}

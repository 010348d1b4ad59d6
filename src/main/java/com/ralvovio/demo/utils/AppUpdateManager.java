/*
 * Drives an in-app update flow: a Builder collects version details, create() builds the manager,
 * and update() shows a non-cancelable dialog with the title and message. Tapping update installs
 * an APK already in the public Downloads directory, or else requests storage write permission and
 * downloads it. Forced updates stream the file with OkHttp into a temp file under a progress
 * dialog, then rename it. Other updates go through the system DownloadManager, and the install
 * runs when its completion broadcast arrives. Before installing, the file's MD5 is compared with
 * the expected one, and a mismatch deletes the file.
 */
package com.ralvovio.demo.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralvovio.common.AppKeeper;
import com.ralvovio.common.utils.Logs;
import com.ralvovio.common.widget.dialog.MessageDialog;
import com.ralvovio.demo.PageRouter;
import com.ralvovio.demo.ui.ParentActivity;
import com.ralvovio.presentation.bean.Version;
import com.ralvovio.presentation.utils.ConfigManager;
import com.ralvovio.ui.R;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AppUpdateManager {

    /**
     * Returns false when the downloads provider package is in any of the three disabled states, or
     * when querying it throws (for example if the package is absent); any other state returns
     * true.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        try {
            if (context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED || context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Kept by reference, not copied, so changes to the Builder after create() are still seen by
     * this manager.
     */
    private Builder builder;
    /**
     * The update dialog, assigned only in showDialog; onDownloadFailed shows it again after a
     * failed forced download.
     */
    private Dialog mDialog;
    /**
     * Application context set in showDialog; while it is null, register, unregister and install do
     * nothing.
     */
    private Context context;

    /**
     * Instances come only from Builder.create().
     */
    private AppUpdateManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * 注册下载完成的广播接收者
     */
    private void registerDownloadManager() {
        if (context != null) {
            IntentFilter downloadManagerReceiverFilter = new IntentFilter();
            downloadManagerReceiverFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registered on the application context so the receiver does not depend on the
            // activity that showed the dialog.
            context.registerReceiver(mDownloadReceiver, downloadManagerReceiverFilter);
        }
    }

    /**
     * 反注册下载完成的广播接受者
     */
    private void unregisterDownloadManager() {
        if (context != null) {
            // Unregistering a receiver that was never registered throws; installApk unregisters on
            // every path, including forced downloads that never registered, so the exception is
            // caught here.
            try {
                context.unregisterReceiver(mDownloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 监听下载完成的广播
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The install runs on the main thread after a 100 ms timer; the broadcast is not
                // matched to a download id, and installApk then checks the file at the expected
                // path.
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> installApk());
            }
        }
    };

    /**
     * 判断本地是否已经下载了目标文件
     */
    private boolean checkDownloadFileExist() {
        // The file name depends only on the app name and versionName, so an APK left by an earlier
        // download of the same version is reused without downloading again.
        return new File(getDownloadFilePath()).exists();
    }

    private String createDownloadName() {
        // Example: app name "Demo" and versionName "1.2.0" give "Demo_1.2.0.apk".
        return AppKeeper.getInstance().getContext().getString(R.string.app_name) + "_"
                + builder.versionName
                + ".apk";
    }

    private String createDownloadTempName() {
        // The forced download writes here and renames on completion, so a partial file never
        // carries the final name that checkDownloadFileExist accepts.
        return createDownloadName() + ".tmp";
    }

    private String getDownloadDirectory() {
        // Creates the Downloads directory if missing; the result is ignored because an existing
        // directory is fine.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
    }

    private String getDownloadFilePath() {
        return getDownloadDirectory()
                + "/"
                + createDownloadName();
    }

    /**
     * 安装apk
     */
    private void installApk() {
        if (context == null) return;
        // A failed check deletes the file so the next tap downloads again instead of reinstalling
        // the bad file.
        if (!checkApkFile()) {
            new File(getDownloadFilePath()).delete();
            Toast.makeText(context, R.string.toast_download_file_verify_failed, Toast.LENGTH_LONG).show();
            unregisterDownloadManager();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 判读版本是否在7.0以上
            File apkFile = new File(getDownloadFilePath());
            //由于FileProvider需要通过getUriForFile(Context,String,File)方法获取Uri
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时赋予对Uri的读权限
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            Logs.d("apk: " + apkFile.getAbsolutePath());
        } else {
            // Below Android 7.0 a plain file Uri is passed to the installer.
            intent.setDataAndType(Uri.fromFile(new File(getDownloadFilePath())), "application/vnd.android.package-archive");
            Logs.d("apk2: " + createDownloadName());
        }
        context.startActivity(intent);
        unregisterDownloadManager();
    }

    private boolean checkApkFile() {
        // With no expected MD5 (null or empty), verification always passes.
        if (TextUtils.isEmpty(builder.md5)) return true;
        try {
            String fileMD5 = getFileMD5(new File(getDownloadFilePath()));
            // getFileMD5 returns lowercase hex and null for a missing file; comparing
            // case-insensitively accepts an uppercase expected value, and null yields false.
            return fileMD5 != null && fileMD5.equalsIgnoreCase(builder.md5);
        } catch (NoSuchAlgorithmException | NullPointerException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取一个文件的md5值(可处理大文件)
     *
     * @return 返回32位文件MD5
     */
    private static String getFileMD5(File file) throws NoSuchAlgorithmException, IOException {
        // Returns null for a missing path or a directory, which checkApkFile treats as a failed
        // check.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        digest = MessageDigest.getInstance("MD5");
        in = new FileInputStream(file);
        // Reads 1 KB at a time, so large files never have to fit in memory.
        while ((len = in.read(buffer, 0, 1024)) != -1) {
            digest.update(buffer, 0, len);
        }
        in.close();
        // Signum 1 makes the digest unsigned, and %032x zero-pads it, so a 16-byte digest starting
        // with 0x0a gives "0a..." and the result is always 32 hex characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    private void onDownloadFailed() {
        // An empty Observable completes at once; its completion callback moves the failure UI from
        // OkHttp's background thread onto the main thread.
        Observable.empty()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, Throwable::printStackTrace, () -> {
                    builder.activity.showMessage(R.string.dialog_version_update_failed);
                    // Reopens the update dialog so the user can try again.
                    if (mDialog != null && !mDialog.isShowing()) mDialog.show();
                });
    }

    public void update() {
        // Without an activity or a non-empty download URL, nothing is shown.
        if (builder.activity == null) return;
        if (TextUtils.isEmpty(builder.downloadUrl)) {
            return;
        }
        showDialog();
    }

    public boolean isShowing() {
        // mDialog is assigned only in showDialog, so this requires update() to have shown the
        // dialog first.
        return mDialog.isShowing();
    }

    private void showDialog() {
        context = builder.activity.getApplicationContext();
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_version_update, null);
        mDialog = new MessageDialog.Builder(builder.activity, R.style.APP_Dialog_Message)
                .setView(dialogView)
                .create();
        // Back and outside touches cannot close the dialog; only its buttons do.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        ((TextView) dialogView.findViewById(R.id.textTitle)).setText(builder.title);
        ((TextView) dialogView.findViewById(R.id.textMessage)).setText(builder.content);

        dialogView.findViewById(R.id.btnUpdate).setOnClickListener(view1 -> {
            boolean downloadFileExist = checkDownloadFileExist();
            if (downloadFileExist) {
                // An existing file still passes through the MD5 check in installApk.
                installApk();
            } else {
                RxPermissions rxPermissions = new RxPermissions(builder.activity);
                rxPermissions
                        .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(permission -> {
                            if (permission.granted) {
                                // Exceptions thrown while starting the download are reported with
                                // the verify-failed message, and the dialog stays open.
                                try {
                                    startDownload();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    builder.activity.showMessage(R.string.toast_download_file_verify_failed);
                                }
                            } else {
                                builder.activity.showMessage(R.string.toast_download_failed_permission_write_store);
                            }
                        });
            }
        });
        // Opens the store listing for this package; the update dialog stays open.
        dialogView.findViewById(R.id.btnGooglePlay).setOnClickListener(v -> PageRouter.INSTANCE.startGooglePlay(context, context.getPackageName()));
        dialogView.findViewById(R.id.btnCancel)
                .setVisibility(builder.force ? View.GONE : View.VISIBLE);
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(view -> {
            mDialog.dismiss();
            if (builder.force) System.exit(0);
            // A non-forced cancel turns off further update notifications through ConfigManager.
            ConfigManager.getInstance().disableUpdateNotification();
        });
        mDialog.show();
    }

    private void startDownload() {
        // Forced updates download in-app with a progress bar while the update dialog stays open
        // behind; other updates use DownloadManager below.
        if (builder.force) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();
            final Call call = client.newCall(new Request.Builder().url(builder.downloadUrl).build());
            @SuppressLint("InflateParams") View progressView = LayoutInflater.from(builder.activity).inflate(R.layout.dialog_update_local, null);
            Dialog progressDialog = new MessageDialog.Builder(builder.activity)
                    .setView(progressView)
                    .setCancelable(false)
                    .create();
            ProgressBar progressBar = progressView.findViewById(R.id.progressbar);
            progressBar.setMax(100);

            // Cancelling the call makes OkHttp fail the request or the read, which leads to the
            // failure handling below.
            progressView.findViewById(R.id.btnCancel).setOnClickListener(v -> call.cancel());

            // The request is enqueued only once the progress dialog is visible, so the callbacks
            // always dismiss a shown dialog.
            progressDialog.setOnShowListener(dialog -> {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Runs on an OkHttp thread; onDownloadFailed moves the UI work to the main
                        // thread.
                        dialog.dismiss();
                        onDownloadFailed();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        final String downloadDirectory = getDownloadDirectory();

                        byte[] buf = new byte[2048];
                        InputStream inputStream = null;
                        FileOutputStream fos = null;
                        long currentRead;
                        try {
                            // The body stream is opened before the status check, so the finally
                            // block closes it even when a non-2xx response is turned into an
                            // IOException.
                            inputStream = response.body().byteStream();
                            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                            final long totalSize = response.body().contentLength();
                            long sum = 0;
                            File dir = new File(downloadDirectory);
                            // Writes to the temp name, not the final one; FileOutputStream
                            // truncates any leftover temp file from an earlier attempt.
                            File file = new File(dir, createDownloadTempName());
                            file.deleteOnExit();
                            file.createNewFile();
                            fos = new FileOutputStream(file);
                            while ((currentRead = inputStream.read(buf)) != -1) {
                                fos.write(buf, 0, (int) currentRead);
                                sum += currentRead;
                                // Percentage of bytes received, for example 512 KB of 2 MB gives
                                // 0.25 * 100 = 25.
                                progressBar.setProgress((int) (sum * 1.0f / totalSize * 100));
                            }
                            fos.flush();
                            // Only a successful rename leads to installApk, which still verifies
                            // the MD5.
                            boolean success = file.renameTo(new File(getDownloadFilePath()));
                            if (success) {
                                installApk();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Here dialog is the progress dialog, not mDialog.
                            dialog.dismiss();
                            onDownloadFailed();
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                });
            });

            progressDialog.show();
        } else {//系统下载
            DownloadManager downloadManager = (DownloadManager) builder.activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(builder.downloadUrl));
            // Same directory and name as getDownloadFilePath, so checkDownloadFileExist and
            // installApk find this file.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS + "/", createDownloadName());
            request.setTitle(builder.title);
            // The system notification stays visible after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            try {
                // If enqueue throws, the update dialog remains open and the receiver is not
                // registered.
                downloadManager.enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                builder.activity.showMessage(R.string.toast_download_file_verify_failed);
                return;
            }
            // The update dialog closes and the completion receiver is registered, so installation
            // waits for the broadcast.
            mDialog.dismiss();
            builder.activity.showMessage(R.string.dialog_version_start);
            registerDownloadManager();
        }
    }

    public static class Builder {

        private ParentActivity activity;
        private String title;
        private String content;
        private String versionName;
        private int versionCode;
        private String downloadUrl;
        private boolean force = false;
        private boolean ignore = false;
        private String backgroundImageUrl;
        private String md5;

        /**
         * Call before version(Version), because that method reads the activity to format the
         * title.
         */
        public Builder from(ParentActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder ignore(boolean ignore) {
            this.ignore = ignore;
            return this;
        }

        /**
         * Overwrites force, title, content, version and URL; calling force(...) or title(...)
         * afterwards overrides the Version values.
         */
        public Builder version(Version version) {
            this.force = version.isForceUpload();
            // With an activity, the name is formatted into the update string resource; without
            // one, the raw name is the title.
            this.title = activity == null ? version.getName() : activity.getString(R.string.dialog_version_update, version.getName());
            this.content = version.getContent();
            this.versionName = version.getName();
            this.versionCode = version.getCode();
            this.downloadUrl = version.getUrl();
            md5 = version.getMd5();
            return this;
        }

        public Builder force(boolean force) {
            this.force = force;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder version(String name, int code) {
            this.versionName = name;
            this.versionCode = code;
            return this;
        }

        public Builder version(String name) {
            // Sets the version code to 0.
            return version(name, 0);
        }

        public Builder backgroundUrl(String url) {
            this.backgroundImageUrl = url;
            return this;
        }

        public Builder downloadUrl(String url) {
            this.downloadUrl = url;
            return this;
        }

        public AppUpdateManager create() {
            // Passes this builder itself, not a copy.
            return new AppUpdateManager(this);
        }

    }


}

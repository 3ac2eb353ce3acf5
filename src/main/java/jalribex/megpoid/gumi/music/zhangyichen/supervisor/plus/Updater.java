/*
 * Checks for and installs app updates: a version JSON is fetched by racing every mirror in
 * parallel, its versionCode is compared with the installed one, and the verdict is posted back on
 * the UI thread. After the user confirms, the update is either handed to a separate store app when
 * that package is installed, or downloaded here. Downloading first races HEAD probes to pick a
 * mirror, then falls back to every mirror in list order. The downloaded APK must carry this app's
 * package name and signer set before an install intent is launched.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Updater {

    private static final String REPO_OWNER = "example-owner";
    private static final String REPO_NAME = "gumi-box";
    private static final String BRANCH = "main";
    /**
     * Package probed by isStoreInstalled and targeted by the launcher intent in openStoreUpdate.
     */
    private static final String STORE_PKG = "stores.gumi.megpoid.example.supervisor.plus.do.not.clone";

    public interface Callback {
        /**
         * Always delivered on the UI thread; apkFileName is a path relative to a mirror base,
         * later appended to each base by downloadAndInstall.
         */
        void onResult(boolean hasUpdate, String remoteVersionName, String apkFileName, String changelog);
        void onError(String msg);
    }

    public interface UpdaterProgress {
        /**
         * Receives 0–100, and only when the server reports a content length.
         */
        void onProgress(int percent);
    }

    /**
     * Each base ends with a slash so that base plus file name forms the full URL. raceFetch and
     * pickFastestMirror start one thread per entry, while the download fallback walks them in this
     * order.
     */
    private static final String[] MIRRORS = {
            "https://updates.example/",
            "https://cdn.jsdelivr.net/gh/" + REPO_OWNER + "/" + REPO_NAME + "@" + BRANCH + "/",
            "https://fastly.jsdelivr.net/gh/" + REPO_OWNER + "/" + REPO_NAME + "@" + BRANCH + "/",
            "https://testingcf.jsdelivr.net/gh/" + REPO_OWNER + "/" + REPO_NAME + "@" + BRANCH + "/",
            "https://ghproxy.cn/https://raw.githubusercontent.com/" + REPO_OWNER + "/" + REPO_NAME + "/" + BRANCH + "/",
            "https://raw.githubusercontent.com/" + REPO_OWNER + "/" + REPO_NAME + "/" + BRANCH + "/",
            "https://ghproxy.net/https://raw.githubusercontent.com/" + REPO_OWNER + "/" + REPO_NAME + "/" + BRANCH + "/",
            "https://gh-proxy.com/https://raw.githubusercontent.com/" + REPO_OWNER + "/" + REPO_NAME + "/" + BRANCH + "/",
            "https://ghfast.top/https://raw.githubusercontent.com/" + REPO_OWNER + "/" + REPO_NAME + "/" + BRANCH + "/"
    };

    /* ===== 检查更新（镜像竞速 × 2 轮） ===== */

    private static String fetchVerJson() throws Exception {
        // Runs the whole race at most twice; a second round starts only if the first threw.
        Exception lastErr = null;
        for (int round = 0; round < 2; round++) {
            try { return raceFetch(MIRRORS, "max-ver.json"); } catch (Exception e) { lastErr = e; }
        }
        // Reached only after both rounds threw, so lastErr is never null here.
        throw lastErr;
    }

    private static String raceFetch(final String[] bases, final String fileName) throws Exception {
        // Holds response bodies, plus one plain Object offered by the last thread to finish, so
        // the waiter can tell "every mirror failed" apart from a timeout.
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
        final Exception[] firstErr = new Exception[1];
        // Decremented in finally, so the sentinel is offered exactly once, after every thread has
        // ended, whether it succeeded or failed.
        final AtomicInteger remaining = new AtomicInteger(bases.length);
        for (final String base : bases) {
            new Thread(new Runnable() { @Override public void run() {
                try { queue.offer(httpGet(base + fileName)); }
                catch (Exception e) { synchronized (firstErr) { if (firstErr[0] == null) firstErr[0] = e; } }
                finally { if (remaining.decrementAndGet() == 0) queue.offer(new Object()); }
            }}).start();
        }
        // Waits up to 8 s for the first result. If that is the sentinel or nothing, a 3 s second
        // poll gives slow mirrors one more chance. Losing threads are not stopped; their bodies
        // stay in a queue nobody reads.
        Object o = queue.poll(8, TimeUnit.SECONDS);
        if (o instanceof String) return (String) o;
        o = queue.poll(3, TimeUnit.SECONDS);
        if (o instanceof String) return (String) o;
        // Rethrows the first error recorded by any thread; the generic message covers the case
        // where no error was recorded.
        synchronized (firstErr) { Exception e = firstErr[0]; throw e != null ? e : new Exception("所有更新源均不可达"); }
    }

    /**
     * Network and JSON work run on a new thread; either onResult or onError is then posted to the
     * activity's UI thread.
     */
    public static void checkUpdate(final Activity act, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject o = new JSONObject(fetchVerJson());
                    // getInt throws when versionCode is missing, which routes to onError; the
                    // other fields default to empty strings.
                    final int remoteCode = o.getInt("versionCode");
                    final String remoteName = o.optString("versionName", "");
                    final String apk = o.optString("apk", "");
                    final String changelog = o.optString("changelog", "");
                    // Stays 0 if the own-package lookup fails, so any positive remote code then
                    // counts as an update.
                    int localCode = 0;
                    try { localCode = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode; }
                    catch (PackageManager.NameNotFoundException e) {}
                    // For example, remote 12 against local 11 gives true, while 11 against 11
                    // gives false.
                    final boolean has = remoteCode > localCode;
                    act.runOnUiThread(new Runnable() { @Override public void run() {
                        cb.onResult(has, remoteName, apk, changelog);
                    }});
                } catch (final Exception e) {
                    // A null exception message is replaced so the callback always gets text.
                    act.runOnUiThread(new Runnable() { @Override public void run() { cb.onError(e.getMessage() == null ? "未知错误" : e.getMessage()); }});
                }
            }
        }).start();
    }

    /* ===== 弹窗确认 + 下载 ===== */

    public static void confirmAndUpdate(final Activity act, String version, final String apkFile, String notes) {
        // Read once, so the message, button label and click action all agree even if the store is
        // installed or removed while the dialog is open.
        final boolean hasStore = isStoreInstalled(act);
        // notes must be non-null because isEmpty is called on it; an empty note falls back to a
        // generic question.
        new AlertDialog.Builder(act)
                .setTitle("发现新版本 v" + version)
                .setMessage((notes.isEmpty() ? "是否更新到 v" + version + "？" : notes)
                        + (hasStore ? "\n\n将通过 Gumi Store 下载安装（带进度条）" : "\n\n自行下载安装（带进度条）"))
                .setPositiveButton(hasStore ? "通过 Gumi Store 更新" : "立即更新", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The store path downloads apkFile only if the store cannot be started.
                        if (hasStore) openStoreUpdate(act, apkFile);
                        else downloadAndInstall(act, apkFile);
                    }
                })
                .setNegativeButton("稍后再说", null)
                .show();
    }

    private static boolean isStoreInstalled(Context c) {
        // Any exception, not just a missing package, counts as not installed.
        try { c.getPackageManager().getPackageInfo(STORE_PKG, 0); return true; } catch (Exception e) { return false; }
    }

    /**
     * Starts the store's launcher activity, restricted to STORE_PKG, and passes this app's package
     * name. If the launch throws, a toast says so and apkFile is downloaded here instead.
     */
    private static void openStoreUpdate(Activity act, String apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(STORE_PKG);
            intent.putExtra("focus_pkg", act.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent);
            Toast.makeText(act, "已转入 Gumi Store 更新", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(act, "无法启动 Gumi Store，改为自行下载", Toast.LENGTH_SHORT).show();
            downloadAndInstall(act, apkFile);
        }
    }

    public static void downloadAndInstall(final Activity act, final String apkFileName) {
        // Built and shown on the calling thread, so this must be called from the UI thread. It is
        // not cancelable, so the user cannot close it while the worker is still writing; both the
        // success and failure paths dismiss it.
        final ProgressDialog pd = new ProgressDialog(act);
        pd.setTitle("正在下载更新");
        pd.setMessage("正在下载 " + apkFileName + " …");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File dir = new File(act.getFilesDir(), "update");
                    if (!dir.exists()) dir.mkdirs();
                    // Every attempt writes the same file, so a rejected download from one mirror
                    // is overwritten by the next.
                    final File out = new File(dir, "update.apk");

                    UpdaterProgress progress = new UpdaterProgress() {
                        @Override public void onProgress(final int p) {
                            // Progress arrives on the worker thread and is forwarded to the UI
                            // thread, where the dialog can be updated.
                            act.runOnUiThread(new Runnable() { @Override public void run() { pd.setProgress(p); }});
                        }
                    };

                    // Tries the probe winner first. If no mirror answered in time (null), or the
                    // download or check fails, the full list is tried, which includes the winner
                    // again.
                    String best = pickFastestMirror(MIRRORS, apkFileName);
                    boolean ok = false;
                    if (best != null) {
                        try { download(best + apkFileName, out, progress); ok = matchesInstalledPackage(act, out); } catch (Exception e) {}
                    }
                    if (!ok) {
                        Exception lastErr = null;
                        for (String base : MIRRORS) {
                            try {
                                download(base + apkFileName, out, progress);
                                if (matchesInstalledPackage(act, out)) { ok = true; break; }
                                // Set only when the download completed but the package check
                                // failed, so the final error names that cause rather than a
                                // network one.
                                lastErr = new Exception("安装包签名校验失败");
                            }
                            catch (Exception e) { lastErr = e; }
                        }
                        // Removes the unverified file before reporting failure.
                        if (!ok) out.delete();
                        if (!ok) throw lastErr == null ? new Exception("所有下载源均不可达") : lastErr;
                    }
                    // The dialog is dismissed before the installer is launched, both on the UI
                    // thread.
                    act.runOnUiThread(new Runnable() { @Override public void run() { pd.dismiss(); installApk(act, out); }});
                } catch (final Exception e) {
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            pd.dismiss();
                            Toast.makeText(act, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * True only if the archive parses, its package name equals this app's, both signature arrays
     * are non-empty, and the two sets are equal. Set comparison ignores order and duplicates. Any
     * exception yields false.
     */
    private static boolean matchesInstalledPackage(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo remote = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (remote == null || !c.getPackageName().equals(remote.packageName)) return false;
            PackageInfo local = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            if (local.signatures == null || remote.signatures == null
                    || local.signatures.length == 0 || remote.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(local.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(remote.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From API 24 a content URI from FileProvider, with a read grant, is used in place of a file
     * URI. getUriForFile throws unless the provider with authority packageName + ".fileprovider"
     * covers the update directory; that error is shown as a toast.
     */
    private static void installApk(Context c, File f) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", f);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // The installer reads a file URI by path as another user, so the private update
                // folder and file are opened to others.
                f.getParentFile().setExecutable(true, false);
                f.setReadable(true, false);
                uri = Uri.fromFile(f);
            }
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(c, "安装失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a HEAD request with a small Range to every mirror at once; the first base answering
     * 2xx (200 and 206 alike) wins. Returns null after 6 s without a winner or on interrupt. Probe
     * threads are not joined.
     */
    private static String pickFastestMirror(String[] mirrors, final String fileName) {
        final BlockingQueue<String> winners = new LinkedBlockingQueue<String>();
        for (final String base : mirrors) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(base + fileName).openConnection();
                    c.setRequestProperty("User-Agent", "JalriBex");
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    c.setRequestProperty("Range", "bytes=0-15");
                    c.setRequestMethod("HEAD");
                    int code = c.getResponseCode();
                    c.disconnect();
                    if (code / 100 == 2) winners.offer(base);
                } catch (Exception e) {}
            }}).start();
        }
        try { return winners.poll(6, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        return null;
    }

    /**
     * Streams the URL into out with an 8 KiB buffer and reports percent progress; it throws on
     * connection errors and on short bodies.
     */
    private static void download(String urlStr, File out, UpdaterProgress progress) throws Exception {
        InputStream in = null;
        OutputStream o = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestProperty("User-Agent", "GumiUpdater");
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            in = c.getInputStream();
            o = new FileOutputStream(out);
            // Is -1 when the length is unknown, and the total > 0 guard then suppresses progress.
            long total = c.getContentLength();
            byte[] buf = new byte[8192];
            long readTotal = 0;
            int n;
            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it never returns 0.
            while ((n = in.read(buf)) > 0) {
                o.write(buf, 0, n);
                readTotal += n;
                if (progress != null && total > 0) {
                    // Long arithmetic keeps readTotal * 100 from overflowing; for example,
                    // 1,000,000 of 4,000,000 bytes gives 25.
                    progress.onProgress((int)(readTotal * 100 / total));
                }
            }
            o.flush();
            // A body under 1024 bytes counts as a failed download, so the caller moves on to the
            // next mirror.
            if (out.length() < 1024) throw new Exception("下载内容异常");
        } finally {
            // Both streams are closed, and the connection dropped, even when the request or the size
            // check throws.
            if (in != null) in.close();
            if (o != null) o.close();
            if (c != null) c.disconnect();
        }
    }

    /* ===== HTTP（跟随重定向） ===== */

    private static String httpGet(String urlStr) throws Exception {
        // Makes at most four requests. Each 3xx answer is followed by hand to its Location; if all
        // four answers are redirects, the method throws.
        int redirects = 0;
        while (redirects < 4) {
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestProperty("User-Agent", "JalriBex");
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            int code = c.getResponseCode();
            if (code / 100 == 3) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new Exception("重定向缺少 Location");
                urlStr = new URL(new URL(urlStr), loc).toString();
                redirects++;
                continue;
            }
            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                in = c.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                // Closed and disconnected even when the request or the read throws.
                if (in != null) in.close();
                c.disconnect();
            }
            // Status is checked after the body is read; any non-2xx code becomes an error carrying
            // that code.
            if (code / 100 != 2) throw new Exception("HTTP " + code);
            // The body is decoded as UTF-8.
            return new String(out.toByteArray(), "UTF-8");
        }
        throw new Exception("重定向次数过多");
    }
}

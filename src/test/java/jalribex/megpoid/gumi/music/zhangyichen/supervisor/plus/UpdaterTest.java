/*
 * Each test puts max-ver.json, and where needed an APK body, into the files map, presses the
 * update button found by its label, and polls the main looper until a toast, a dialog or a started
 * activity shows up. An installed store package and archiveSignedBy steer the outcome between the
 * up-to-date toast, error toasts, the confirm dialog, handing off to the store, installing through
 * a content or file URI, and deleting an archive from another signer. The server and the MIRRORS
 * entries are set up and restored around each test.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The updater, driven from MainActivity's 检查更新 button. max-ver.json and the APK come from a
 * server on 127.0.0.1 that every entry of Updater's MIRRORS points at for this run. The host's
 * parts are set through ShadowPackageManager: the store app, the app's signatures and the
 * archive's parsed info.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * Package name the test installs as the store app; when it is present the update is expected
     * to go to it.
     */
    private static final String STORE_PKG = "stores.gumi.megpoid.example.supervisor.plus.do.not.clone";
    /**
     * Version 2 with the APK name app-2.apk, which archiveSignedBy serves, and a changelog that
     * the dialog shows.
     */
    private static final String VERSION_2 = "{\"versionCode\":2,\"versionName\":\"2.0\",\"apk\":\"app-2.apk\",\"changelog\":\"修复若干问题\"}";

    /**
     * Request path without its leading slash → response body; absent keys answer 404, and tests
     * add entries before clicking.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String[] mirrors;
    private String[] saved;
    private MainActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the mirror URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = files.get(ex.getRequestURI().getPath().substring(1));
                boolean head = "HEAD".equals(ex.getRequestMethod());
                // A HEAD request, or a missing file, sends length -1, which means no body at all;
                // a GET for a present file sends its exact length.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                if (body != null && !head) out.write(body);
                out.close();
            }
        });
        server.start();
        // MIRRORS is a static array, so filling it in place changes what Updater reads; the clone
        // keeps the old entries for tearDown.
        Field f = Updater.class.getDeclaredField("MIRRORS");
        f.setAccessible(true);
        mirrors = (String[]) f.get(null);
        saved = mirrors.clone();
        Arrays.fill(mirrors, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // With audio already granted MainActivity loads songs without prompting, so setup() ends
        // with the screen ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
    }

    @After
    public void tearDown() {
        // Copying back into the same array undoes the fill for later tests in the same JVM.
        System.arraycopy(saved, 0, mirrors, 0, saved.length);
        server.stop(0);
    }

    /** Runs the main looper until the updater's threads have posted what the condition waits for. */
    private void await(Callable<Boolean> done) throws Exception {
        // Fails after 20 s; the short sleep gives background threads time between idles.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void checkUpdate() {
        find(activity.getWindow().getDecorView()).performClick();
    }

    private static View find(View v) {
        // Depth-first search of the window's views for the button by its label; null when it is
        // absent.
        if (v instanceof Button && "检查更新".equals(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    private void awaitToast(final String prefix) throws Exception {
        await(new Callable<Boolean>() { @Override public Boolean call() {
            String t = ShadowToast.getTextOfLatestToast();
            // Matched by prefix so that failures with varying messages still end the wait.
            return t != null && t.startsWith(prefix);
        }});
    }

    private AlertDialog confirmDialog() throws Exception {
        // Serving version 2 makes the check report an update, so a confirm dialog should appear.
        files.put("max-ver.json", VERSION_2.getBytes("UTF-8"));
        checkUpdate();
        await(new Callable<Boolean>() { @Override public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; }});
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Gives the app one signer, and the downloaded archive the app's package with the given signer. */
    private File archiveSignedBy(String signer) {
        // The app here and the archive below each get one signature; the same string means a
        // match, another string a mismatch.
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
        // The path where the download is expected, under filesDir/update; the parsed info below is
        // tied to this path.
        File apk = new File(new File(activity.getFilesDir(), "update"), "update.apk");
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.signatures = new Signature[]{new Signature(signer)};
        pm.setPackageArchiveInfo(apk.getPath(), info);
        // The body is 4096 zero bytes; the archive info above, not these bytes, decides the
        // signer.
        files.put("app-2.apk", new byte[4096]);
        return apk;
    }

    @Test
    public void upToDateShowsToast() throws Exception {
        // Version code 1 with no APK field is expected to count as no update.
        files.put("max-ver.json", "{\"versionCode\":1,\"versionName\":\"1.0\"}".getBytes("UTF-8"));
        checkUpdate();
        awaitToast("已是最新版本");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateOpensConfirmDialog() throws Exception {
        ShadowAlertDialog d = shadowOf(confirmDialog());
        assertEquals("发现新版本 v2.0", d.getTitle().toString());
        assertTrue(d.getMessage().toString().startsWith("修复若干问题"));
    }

    @Test
    public void failuresShowTheirMessage() throws Exception {
        // Without versionCode the check fails and the message names the missing field.
        files.put("max-ver.json", "{\"versionName\":\"2.0\"}".getBytes("UTF-8"));
        checkUpdate();
        awaitToast("检查更新失败: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("versionCode"));
        // Stopping the server turns the second check into a connection failure; resetting toasts
        // first keeps the earlier toast from ending the wait.
        server.stop(0);
        ShadowToast.reset();
        checkUpdate();
        awaitToast("检查更新失败: ");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installedStoreTakesOverTheUpdate() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE_PKG;
        pm.installPackage(store);
        AlertDialog d = confirmDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("Gumi Store"));
        // Accepting the dialog opens the store with the app's package in focus_pkg instead of
        // downloading.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertEquals(STORE_PKG, open.getPackage());
        assertEquals(activity.getPackageName(), open.getStringExtra("focus_pkg"));
    }

    @Test
    public void downloadIsVerifiedThenInstalledThroughFileProvider() throws Exception {
        // Matching signer: the download is kept and handed to the installer through a content URI
        // from the app's file provider.
        File apk = archiveSignedBy("0a0b0c");
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() { @Override public Boolean call() { return shadowOf(activity).peekNextStartedActivity() != null; }});
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(apk.exists());
    }

    @Test
    public void belowApi24TheInstallerCanReadTheFile() throws Exception {
        File apk = archiveSignedBy("0a0b0c");
        // As on a device, the app's folder and file are its own alone.
        apk.getParentFile().mkdirs();
        Files.setPosixFilePermissions(apk.getParentFile().toPath(), PosixFilePermissions.fromString("rwx------"));
        Files.createFile(apk.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        AlertDialog d = confirmDialog();
        // SDK_INT is lowered only after the dialog exists, so just the download and install after
        // the click see API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() { @Override public Boolean call() { return shadowOf(activity).peekNextStartedActivity() != null; }});
        // Below API 24 the installer gets a file URI, so the file must be readable by others and
        // its folder searchable by them.
        assertEquals("file", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(Files.getPosixFilePermissions(apk.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
    }

    @Test
    public void otherSignerIsDeletedWithToast() throws Exception {
        // A different signer makes the download fail with a signature message, the file is deleted
        // and no installer starts.
        File apk = archiveSignedBy("0d0e0f");
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("下载失败: ");
        assertEquals("下载失败: 安装包签名校验失败", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Each test launches the activity, answers the permission prompt, then acts through the real
 * views: tapping rows, clicking buttons found by label, and using the seek bar listener. After
 * each action runService feeds the started intents to one kept PlayService and idles the main
 * looper. advance moves the fake clock first, so progress ticks and track completion happen
 * without real time passing. Checks read the title and lyric views, the seek bar, the play button
 * label, the posted notification and PlayService.isPlaying.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player, driven from the launcher on. The test owns only what the host owns: the permission
 * answer, the MediaStore rows (files written here, a.mp3 with a.lrc beside it) and the media info
 * of those files. Intents that MainActivity starts are handed to a PlayService built by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private MainActivity activity;
    private ServiceController<PlayService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Column order matches MainActivity's projection, DATA then TITLE, since it reads the
        // columns by index.
        final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
        for (String name : new String[]{"a", "b", "c"}) {
            String path = tmp.newFile(name + ".mp3").getPath();
            rows.addRow(new Object[]{path, "title " + name});
            // Each path gets media info of 10000 ms, which is the seek bar max checked later and
            // the reason a 10500 ms wait finishes a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        FileOutputStream lrc = new FileOutputStream(new File(tmp.getRoot(), "a.lrc"));
        // The lyric file mixes a tag without a time and a CRLF line ending with LF lines; only the
        // two timed lines are expected to show.
        lrc.write("[ti:a]\n[00:01.00]第一句\r\n[00:03.00]第二句\n".getBytes("UTF-8"));
        lrc.close();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // The selection is ignored, so all three rows come back; any other URI gets no
                // cursor.
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri) ? rows : null;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Starts MainActivity as the launcher does and answers its permission request. */
    private void launch(boolean grant) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // Expecting READ_MEDIA_AUDIO first holds only on API 33 or later, where MainActivity asks
        // for it together with the notification permission.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, req.requestedPermissions[0]);
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The grant is recorded before the answer is delivered, so the host's permission state
        // agrees with the answer.
        if (grant) shadowOf(app).grantPermissions(req.requestedPermissions);
        // Two results, one per requested permission; MainActivity reads only the first.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{answer, answer});
    }

    /** Hands every intent MainActivity started to PlayService, then runs the main looper. */
    private void runService() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // One service instance is built lazily and kept, so playing state and position carry
            // across intents within a test.
            if (service == null) service = Robolectric.buildService(PlayService.class).create();
            service.withIntent(i).startCommand(0, 1);
        }
        // Idling runs what the service and the activity posted to the main thread, such as the
        // broadcasts MainActivity reacts to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Draining again after the clock moves picks up services started by time-driven work, such
        // as the play intent that a SKIP leads to.
        runService();
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // The exact-class test leaves out subclasses, so TextView lookups skip Buttons; that is
        // what lets title() and lyric() take indices 0 and 1.
        if (v.getClass() == type) out.add(type.cast(v));
        // ListView children are not walked, so its row views never shift those indices.
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private void click(String label) {
        // The started intents run right after the click, so the screen shows the service's answer
        // when this returns.
        for (Button b : views(Button.class)) if (label.equals(b.getText().toString())) { b.performClick(); runService(); return; }
        throw new AssertionError("no button " + label);
    }

    private void tapRow(int row) {
        // Calls the list's item listener with the row as position; no row view is needed.
        views(ListView.class).get(0).performItemClick(null, row, row);
        runService();
    }

    private String title() { return views(TextView.class).get(0).getText().toString(); }
    private String lyric() { return views(TextView.class).get(1).getText().toString(); }
    private SeekBar seekBar() { return views(SeekBar.class).get(0); }

    @Test
    public void launchAsksForPermissionThenListsMusic() {
        launch(true);
        ListView list = views(ListView.class).get(0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("title b", list.getAdapter().getItem(1));
    }

    @Test
    public void refusalShowsToastAndEmptyList() {
        launch(false);
        assertEquals(0, views(ListView.class).get(0).getAdapter().getCount());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingRowPlaysWithNotificationAndState() {
        launch(true);
        tapRow(1);
        assertTrue(PlayService.isPlaying());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("正在播放", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("title b", title());
        assertEquals("暂停", views(Button.class).get(1).getText().toString());
    }

    @Test
    public void pauseAndResumeKeepProgressGoing() {
        launch(true);
        tapRow(0);
        advance(2000);
        click("暂停");
        assertFalse(PlayService.isPlaying());
        int paused = seekBar().getProgress();
        advance(2000);
        assertEquals(paused, seekBar().getProgress());
        click("播放");
        assertTrue(PlayService.isPlaying());
        advance(2000);
        assertTrue(seekBar().getProgress() > paused);
    }

    @Test
    public void progressMovesSeekBarAndReleaseSeeks() {
        launch(true);
        tapRow(0);
        advance(1500);
        assertEquals(10000, seekBar().getMax());
        assertTrue(seekBar().getProgress() >= 1000);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seekBar()).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seekBar());
        seekBar().setProgress(7000);
        l.onStopTrackingTouch(seekBar());
        // peek leaves the intent queued, so runService below still hands it to the service.
        Intent seek = shadowOf(app).peekNextStartedService();
        assertEquals(PlayService.ACTION_SEEK, seek.getAction());
        assertEquals(7000, seek.getIntExtra(PlayService.EXTRA_POSITION, -1));
        runService();
        // The bar must now be at or past 7000, so the service jumped rather than playing on from
        // about 1500.
        advance(600);
        assertTrue(seekBar().getProgress() >= 7000);
    }

    @Test
    public void skipAndCompletionWrapAtBothEnds() {
        launch(true);
        tapRow(2);
        // Row 2 is the last row, so next wraps to a; the two prevs then go from a to c and from c
        // to b.
        click("下一曲");
        assertEquals("title a", title());
        click("上一曲");
        assertEquals("title c", title());
        click("上一曲");
        assertEquals("title b", title());
        // 10500 ms is past b's 10000 ms length, so its completion moves on to the following row,
        // c.
        advance(10500);
        assertEquals("title c", title());
    }

    @Test
    public void lyricLineFollowsPosition() {
        launch(true);
        tapRow(0);
        advance(1100);
        assertEquals("第一句", lyric());
        // By now 3100 ms have passed, at or past the 3000 ms line.
        advance(2000);
        assertEquals("第二句", lyric());
        tapRow(1);
        advance(600);
        // b.mp3 has no lyric file beside it, so the line stays empty.
        assertEquals("", lyric());
    }

    @Test
    public void notificationTapBringsBackMainActivity() throws Exception {
        launch(true);
        tapRow(0);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // SINGLE_TOP lets the tap reach an existing activity on top instead of stacking a new one,
        // and the intent must resolve to a declared activity.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertNotNull(app.getPackageManager().resolveActivity(open, 0));
    }
}

/*
 * A background service that owns one MediaPlayer, plays the single path an intent gives it, keeps
 * an ongoing notification, and reports back only by broadcast. onStartCommand maps action strings
 * to play, pause, resume, seek or skip. play prepares asynchronously, and onPrepared starts the
 * sound, sets the shared static flag, starts a 500 ms progress heartbeat and broadcasts the state.
 * Next, previous and track completion are not handled here: they go out as jalribex.SKIP so the
 * list owner can answer with a new ACTION_PLAY. The player exists from onCreate until onDestroy
 * releases it.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * 播放服务。
 * 被 MainActivity 通过 startService(ACTION_PLAY{path}) 启动，并在通知栏显示常驻通知。
 * 播放状态、进度和上/下一曲请求通过广播回传给 Activity。
 */
public class PlayService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Intent actions dispatched in onStartCommand; other components must send these exact strings.
     */
    public static final String ACTION_PLAY = "jalribex.PLAY";
    public static final String ACTION_PAUSE = "jalribex.PAUSE";
    public static final String ACTION_RESUME = "jalribex.RESUME";
    public static final String ACTION_NEXT = "jalribex.NEXT";
    public static final String ACTION_PREV = "jalribex.PREV";
    /**
     * EXTRA_PATH is parsed as a Uri for ACTION_PLAY, and EXTRA_POSITION is a millisecond int for
     * ACTION_SEEK.
     */
    public static final String EXTRA_PATH = "path";
    public static final String ACTION_SEEK = "jalribex.SEEK";
    public static final String EXTRA_POSITION = "position";

    private static final String CHANNEL_ID = "playback";
    /**
     * A fixed id means each new track replaces the same notification, and onDestroy cancels it by
     * the same id.
     */
    private static final int NOTIFY_ID = 1;

    private MediaPlayer player;
    private String currentPath;
    /**
     * Static and volatile so other classes can read it through isPlaying without binding, since
     * onBind returns null.
     */
    private static volatile boolean playing;

    public static boolean isPlaying() { return playing; }

    // 进度心跳：播放中每 500ms 广播一次当前位置与总时长
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling itself as soon as it sees no player or playing false; onPrepared
            // and ACTION_RESUME post it again.
            if (player == null || !playing) return;
            Intent i = new Intent("jalribex.PROGRESS");
            i.putExtra("position", player.getCurrentPosition());
            i.putExtra("duration", player.getDuration());
            sendBroadcast(i);
            progressHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            try {
              // 按 action 字符串分发
              switch (action) {
                  case ACTION_PLAY:
                      play(intent.getStringExtra(EXTRA_PATH));
                      break;
                  case ACTION_PAUSE:
                      // Pausing only when the player is playing makes a repeated pause a no-op,
                      // while the flag is cleared either way.
                      if (player.isPlaying()) player.pause();
                      playing = false;
                      break;
                  case ACTION_RESUME:
                      if (!player.isPlaying()) player.start();
                      playing = true;
                      progressHandler.removeCallbacks(progressTick);
                      progressHandler.postDelayed(progressTick, 500);
                      break;
                  case ACTION_NEXT:
                  case ACTION_PREV:
                      notifySkip(action); // 交给 MainActivity 放歌（它有列表）
                      break;
                  case ACTION_SEEK:
                      // Seeks only while playing with a known duration; a missing extra seeks to
                      // 0.
                      if (playing && player.getDuration() > 0) player.seekTo(intent.getIntExtra(EXTRA_POSITION, 0));
                      break;
                  default:
                      break;
              }
            } catch (Exception ignored) { }
        }
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (path == null) return;
        try {
            // reset returns the player to idle, so a new source can be set even while another
            // track is loaded.
            player.reset();
            player.setDataSource(this, Uri.parse(path));
            player.prepareAsync();
            // Set only after prepareAsync succeeds, so a failed setup leaves the previous path.
            currentPath = path;
            showNotification(extractTitle(path));
        } catch (Exception ignored) { }
    }

    private static String extractTitle(String path) {
        try {
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            // /sdcard/Music/song.mp3 gives song; /a.b/track has its dot before the slash, so it
            // gives track.
            return path.substring(slash + 1, dot <= slash ? path.length() : dot);
        } catch (Exception e) { return "JalriBex"; }
    }

    private void showNotification(String title) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "播放通知", NotificationManager.IMPORTANCE_LOW);
            // Channels are needed from API 26. Creating one with an existing id does not add a
            // second channel, so calling this on every track is harmless.
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        // 点通知 → 用 SINGLE_TOP 拉回 MainActivity。
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE; // API23+ 加 IMMUTABLE
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);
        b.setContentTitle("正在播放").setContentText(title)
         .setSmallIcon(android.R.drawable.ic_media_play)
         .setOngoing(true)
         .setContentIntent(pi)
         .setOnlyAlertOnce(true);
        try { nm.notify(NOTIFY_ID, b.build()); } catch (Exception ignored) { }
    }

    /** 上/下一曲交给 MainActivity（它持有播放列表）→ 通过广播回传 */
    private void notifySkip(String action) {
        Intent i = new Intent("jalribex.SKIP");
        // dir carries ACTION_NEXT or ACTION_PREV as given.
        i.putExtra("dir", action);
        sendBroadcast(i);
    }

    @Override public void onPrepared(MediaPlayer mp) {
        mp.start();
        playing = true;
        // Removing first keeps repeated prepares from stacking several heartbeats.
        progressHandler.removeCallbacks(progressTick);
        progressHandler.postDelayed(progressTick, 500);
        Intent i = new Intent("jalribex.STATE");
        i.putExtra("playing", true);
        i.putExtra("path", currentPath);
        sendBroadcast(i);
    }

    @Override public void onCompletion(MediaPlayer mp) {
        playing = false;
        progressHandler.removeCallbacks(progressTick);
        // 自动下一曲由 MainActivity 接管（它有列表）
        Intent i = new Intent("jalribex.SKIP");
        // Completion sends the same SKIP broadcast as a Next request, so automatic advance follows
        // the same path as pressing next.
        i.putExtra("dir", ACTION_NEXT);
        sendBroadcast(i);
    }

    @Override public void onDestroy() {
        // Heartbeats are cleared before release so no queued tick runs against a released player.
        progressHandler.removeCallbacks(progressTick);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_ID);
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}

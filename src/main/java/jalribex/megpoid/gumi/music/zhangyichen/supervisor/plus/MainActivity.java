/*
 * The launcher screen. It asks for the audio-read permission, lists the device's music from the
 * MediaStore, and drives PlayService only by intents: a row tap sends ACTION_PLAY with the row's
 * path, and the buttons and seek bar send the other actions. The service answers by broadcast:
 * STATE names the playing path, PROGRESS moves the seek bar and the lyric line, and SKIP asks this
 * screen, which holds the list, to play the neighbouring row. The receiver lives from onCreate to
 * onDestroy, so a track that ends in the background still advances.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** 主界面：歌曲列表、播放控制、歌词、检查更新。界面用代码搭建。 */
public class MainActivity extends Activity {

    /**
     * Request code of the permission prompt; onRequestPermissionsResult drops answers carrying any
     * other code, so both places must use this constant.
     */
    private static final int REQ_PERMS = 1;

    /** 同下标：paths 给 PlayService 播放和 Lrc 读歌词，titles 给列表显示。 */
    private final List<String> paths = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /** 当前行；-1 = 还没放过歌。 */
    private int current = -1;
    /**
     * Lyric lines keyed by time in milliseconds; replaced whole on each STATE, so the lookup in
     * the PROGRESS branch always uses the lyrics of the path the service last named.
     */
    private TreeMap<Long, String> lyrics = new TreeMap<>();
    /** 拖动进度条时不让 PROGRESS 覆盖它。 */
    private boolean dragging;

    /**
     * Wraps the titles list itself, so loadSongs only refills titles and calls
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    private TextView lyricView;
    private SeekBar seekBar;
    private Button playButton;

    /**
     * Handles the three actions added to the filter in onCreate; it runs on the main thread, so it
     * may touch the views and lists directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("jalribex.STATE".equals(action)) {
                String path = i.getStringExtra("path");
                // indexOf gives -1 when the path is not in the list, for example before loadSongs
                // has run; the title then falls back to the raw path and a later SKIP counts from
                // -1.
                current = paths.indexOf(path);
                titleView.setText(current >= 0 ? titles.get(current) : path);
                playButton.setText("暂停");
                // Lyrics are read again for every new path and the old line is blanked, so the
                // previous track's line does not linger until the next PROGRESS.
                lyrics = Lrc.parse(Lrc.readForPath(path));
                lyricView.setText("");
            } else if ("jalribex.PROGRESS".equals(action)) {
                int position = i.getIntExtra("position", 0);
                // While the user drags, the bar keeps the finger's position instead of jumping
                // back; the lyric line below still follows the player's own position.
                if (!dragging) {
                    seekBar.setMax(i.getIntExtra("duration", 0));
                    seekBar.setProgress(position);
                }
                lyricView.setText(Lrc.lineAt(lyrics, position));
            } else if ("jalribex.SKIP".equals(action)) {
                // With an empty list there is no row to play, and the modulo below would divide by
                // zero.
                if (paths.isEmpty()) return;
                int n = paths.size();
                // 两端循环：末行的下一曲是第一行，第一行的上一曲是末行。
                int next = PlayService.ACTION_NEXT.equals(i.getStringExtra("dir")) ? current + 1 : current - 1;
                // Java's % keeps the dividend's sign, hence the added n: with n = 3, NEXT from row
                // 2 gives 3 → 0, and PREV from row 0 gives -1 → (-1 + 3) % 3 = 2.
                playAt((next % n + n) % n);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setText("未在播放");
        lyricView = new TextView(this);
        seekBar = new SeekBar(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Moving the thumb sends nothing; the seek goes out once, on release.
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar sb) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                dragging = false;
                // dragging is cleared first, so PROGRESS broadcasts drive the bar again from here
                // on.
                startService(service(PlayService.ACTION_SEEK).putExtra(PlayService.EXTRA_POSITION, sb.getProgress()));
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        Button prev = new Button(this);
        prev.setText("上一曲");
        prev.setOnClickListener(new View.OnClickListener() {
            // The intent names no row; which row plays next is worked out from current in the
            // receiver's SKIP branch.
            @Override public void onClick(View v) { startService(service(PlayService.ACTION_PREV)); }
        });
        playButton = new Button(this);
        playButton.setText("播放");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        Button next = new Button(this);
        next.setText("下一曲");
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startService(service(PlayService.ACTION_NEXT)); }
        });
        Button update = new Button(this);
        update.setText("检查更新");
        update.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkUpdate(); }
        });
        buttons.addView(prev);
        buttons.addView(playButton);
        buttons.addView(next);
        buttons.addView(update);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) { playAt(position); }
        });

        root.addView(titleView);
        root.addView(lyricView);
        root.addView(seekBar);
        root.addView(buttons);
        // Height 0 with weight 1 lets the list take all the height left under the controls.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // These strings must match the ones compared in onReceive exactly; an action missing here
        // never reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jalribex.STATE");
        filter.addAction("jalribex.PROGRESS");
        filter.addAction("jalribex.SKIP");
        // API 33+ 必须声明是否导出；广播只来自本应用的 PlayService。
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);

        if (Build.VERSION.SDK_INT >= 23) {
            // API 33+ 读音频要 READ_MEDIA_AUDIO，通知要 POST_NOTIFICATIONS；以下用 READ_EXTERNAL_STORAGE。
            String[] perms = Build.VERSION.SDK_INT >= 33
                    ? new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                    : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            // Only perms[0], the audio permission, is checked: if it is already granted, loadSongs
            // runs and the notification permission is not asked for here.
            if (PermissionCompat.checkSelfPermission(this, perms[0]) == PackageManager.PERMISSION_GRANTED) loadSongs();
            else PermissionCompat.requestPermissions(this, perms, REQ_PERMS);
        } else {
            loadSongs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_PERMS) return;
        // 第一个是读音频的权限，只有它决定能否列出歌曲。
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadSongs();
        else Toast.makeText(this, "未获得读取音乐的权限", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** 查 MediaStore 里的音乐：DATA 是文件路径，TITLE 是显示的标题。 */
    private void loadSongs() {
        // Both lists are cleared together to keep their indices aligned; without this a second
        // call would append duplicate rows.
        paths.clear();
        titles.clear();
        // The projection order fixes the column indices read below: 0 is DATA, 1 is TITLE. Rows
        // with IS_MUSIC 0 are left out, and no sort order is given.
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
                titles.add(c.getString(1));
            }
            c.close();
        }
        adapter.notifyDataSetChanged();
    }

    private Intent service(String action) {
        return new Intent(this, PlayService.class).setAction(action);
    }

    private void playAt(int row) {
        // current is set at once, before STATE confirms it, so a quick skip counts from this row;
        // STATE later sets it again from the path.
        current = row;
        // row must be a valid index: callers pass a tapped position, 0 on a non-empty list, or a
        // row already wrapped into range.
        startService(service(PlayService.ACTION_PLAY).putExtra(PlayService.EXTRA_PATH, paths.get(row)));
    }

    /** 播放中 → 暂停；有当前歌 → 继续；都没有 → 放第一首。 */
    private void togglePlay() {
        // Asks PlayService's own state rather than the button label, so the choice follows the
        // player.
        if (PlayService.isPlaying()) {
            startService(service(PlayService.ACTION_PAUSE));
            // The label is changed here directly; the receiver only ever sets it to 暂停.
            playButton.setText("播放");
        } else if (current >= 0) {
            startService(service(PlayService.ACTION_RESUME));
            playButton.setText("暂停");
        } else if (!paths.isEmpty()) {
            playAt(0);
        }
    }

    private void checkUpdate() {
        Updater.checkUpdate(this, new Updater.Callback() {
            @Override public void onResult(boolean hasUpdate, String remoteVersionName, String apkFileName, String changelog) {
                // Only an available update goes on to the confirm step, with the version name, APK
                // file name and changelog from the check.
                if (hasUpdate) Updater.confirmAndUpdate(MainActivity.this, remoteVersionName, apkFileName, changelog);
                else Toast.makeText(MainActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String msg) {
                Toast.makeText(MainActivity.this, "检查更新失败: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

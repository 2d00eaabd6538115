/*
 * Shows the sleep-music list and a playback bar for a player that MainActivity owns through static
 * methods. Apart from seeking, user actions never touch the player directly. Play, pause, previous
 * and next go out as broadcasts with MainActivity's action constants. The resulting state comes
 * back through a MusicListener that is registered in initListener and removed in onDestroy. Each
 * callback redraws the bar through initMusicState and refreshes the list so that row icons follow
 * MainActivity.isPlaying. While a track plays, timerTask reposts itself every second to move the
 * seek bar and the elapsed time, and the paused or stopped branch of initMusicState cancels it.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavia.smartpillow.bean.MusicInfo;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow2.R;

/**
 * 睡眠音乐
 *
 */
public class SleepMusicActivity extends BaseActivity {
    private ListView listView;
    private MyAdapter adapter;
    private TextView tvMusicName;// 音乐名字
    private TextView tvStartTime;// 音乐开始时间
    private TextView tvEndTime;// 音乐结束时间
    private SeekBar sbProgress;// 音乐播放进度
    private ImageView ivPlayer;// 音乐播放按钮
    private ImageView ivPlayMode;// 音乐播放模式
    private ImageView ivPlayPre;// 播放上一首
    private ImageView ivPlayNext;// 播放下一首

    /**
     * Null until a track is known to be playing, either at initUI or in onMusicStart; the
     * play/pause button, the timer and the seek listener all check it before use.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity;
     * timerTask is scheduled and cancelled only through this handler.
     */
    private Handler handler = new Handler();

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_sleep_music;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        listView = (ListView) findViewById(R.id.list);
        tvMusicName = (TextView) findViewById(R.id.tv_music_name);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        sbProgress = (SeekBar) findViewById(R.id.seekbar);
        ivPlayer = (ImageView) findViewById(R.id.iv_player_state);
        ivPlayMode = (ImageView) findViewById(R.id.iv_player_mode);
        ivPlayPre = (ImageView) findViewById(R.id.iv_player_pre);
        ivPlayNext = (ImageView) findViewById(R.id.iv_player_next);
    }

    @Override
    protected void initListener() {
        ivPlayer.setOnClickListener(this);
        MainActivity.addMusicListener(musicListener);
        sbProgress.setOnSeekBarChangeListener(seekBarChangeListener);
        ivPlayMode.setOnClickListener(this);
        ivPlayPre.setOnClickListener(this);
        ivPlayNext.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initUI() {
        tvTitle.setText(R.string.smyy);
        MusicInfo musicInfo = MainActivity.getCurrentMusic();
        // mediaPlayer must be assigned before initMusicState(..., true), which reads its current
        // position; when nothing plays it stays null and only the name and the start button are
        // shown.
        if (MainActivity.isPlaying()) {
            mediaPlayer = MainActivity.getMediaPlayer();
            initMusicState(musicInfo, true);
        } else {
            initMusicState(musicInfo, false);
        }
        // The mode byte is boxed into the view tag so that onClick can read the current mode back
        // and step it.
        byte playMode = MainActivity.getPlayMode();
        ivPlayMode.setTag(playMode);
        ivPlayMode.setImageResource(MainActivity.getPlayModeRes(playMode));
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 音乐列表点击事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the row that is already playing pauses it; any other row asks MainActivity
            // to play that track.
            MusicInfo musicInfo = (MusicInfo) adapter.getItem(position);
            if (MainActivity.isPlaying(musicInfo)) {
                pauseMusic();
            } else {
                playMusic(musicInfo);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops MainActivity from calling back into this destroyed screen; timerTask
        // separately returns without reposting once ActivityUtil.isActivityAlive reports false.
        MainActivity.removeMusicListener(musicListener);
    }

    /**
     * 初始化音乐播放状态
     *
     * @param musicInfo
     * @param showPause
     */
    private void initMusicState(MusicInfo musicInfo, boolean showPause) {
        // The playing branch needs non-null musicInfo and mediaPlayer. The seek bar's max is the
        // track duration and its progress is the player's position, which MediaPlayer reports in
        // milliseconds. The first timer tick comes one second later.
        if (showPause) {
            tvMusicName.setText(musicInfo.getName());
            sbProgress.setMax(musicInfo.getDuration());
            sbProgress.setProgress(mediaPlayer.getCurrentPosition());
            ivPlayer.setImageResource(R.drawable.ic_player_stop);
            tvEndTime.setText(StringUtil.formatTime(musicInfo.getDuration()));
            handler.postDelayed(timerTask, 1000);
        } else {
            // onMusicPause passes null, so the shown name is kept and only the button and the
            // elapsed time are reset.
            if (musicInfo != null) {
                tvMusicName.setText(musicInfo.getName());
            }
            ivPlayer.setImageResource(R.drawable.ic_player_start);
            tvStartTime.setText(StringUtil.formatTime(0));
            // Clears every pending post on this handler, which ends timerTask's one-second loop.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == ivPlayer) {// 播放/暂停
            // A null player means nothing has started since this screen opened, so the tap plays
            // MainActivity's current track.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pauseMusic();
            } else {
                MusicInfo musicInfo = MainActivity.getCurrentMusic();
                playMusic(musicInfo);
            }
        } else if (v == ivPlayPre) {// 上一首
            playPreMusic();
        } else if (v == ivPlayNext) {// 下一首
            playNextMusic();
        } else if (v == ivPlayMode) {// 播放方式
            Object tag = v.getTag();
            if (tag != null) {
                // The tag holds a boxed byte, so its string form parses back. The mode steps up by
                // one and wraps to PLAY_MODE_LOOP once it passes PLAY_MODE_SINGLE; for example,
                // from PLAY_MODE_SINGLE the increment exceeds it and the next mode is
                // PLAY_MODE_LOOP.
                byte index = Byte.valueOf(tag.toString());
                index++;
                if (index > MainActivity.PLAY_MODE_SINGLE) {
                    index = MainActivity.PLAY_MODE_LOOP;
                }
                MainActivity.changePlayMode(index);
                // Only the tag is updated here; the icon is set only in initUI and in
                // onPlayerModeChanged.
                ivPlayMode.setTag(index);
            } else {
                // Without a tag the mode falls back to PLAY_MODE_RANDOM.
                MainActivity.changePlayMode(MainActivity.PLAY_MODE_RANDOM);
                ivPlayMode.setTag(MainActivity.PLAY_MODE_RANDOM);
            }
        }
    }

    /**
     * 播放音乐
     *
     * @param musicInfo
     */
    private void playMusic(MusicInfo musicInfo) {
        // The chosen track travels in the broadcast under the key "music"; pause, previous and
        // next below send the action alone.
        Intent intent = new Intent(MainActivity.ACTION_PLAY_MUSIC);
        intent.putExtra("music", musicInfo);
        sendBroadcast(intent);
    }

    /**
     * 暂停音乐
     */
    private void pauseMusic() {
        Intent intent = new Intent(MainActivity.ACTION_PAUSE_MUSIC);
        sendBroadcast(intent);
    }

    /**
     * 播放上一首
     */
    private void playPreMusic() {
        Intent intent = new Intent(MainActivity.ACTION_PLAY_PRE_MUSIC);
        sendBroadcast(intent);
    }

    /**
     * 播放下一首
     */
    private void playNextMusic() {
        Intent intent = new Intent(MainActivity.ACTION_PLAY_NEXT_MUSIC);
        sendBroadcast(intent);
    }

    /**
     * 实时更新音乐信息
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Ends the loop without reposting once the activity is no longer alive.
            if (!ActivityUtil.isActivityAlive(mActivity)) {
                return;
            }

            if (mediaPlayer != null) {
                // Reposting before the update keeps a one-second cadence for as long as
                // mediaPlayer is set; the loop ends when initMusicState's stopped branch clears
                // the handler.
                handler.postDelayed(this, 1000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.getDuration();
                        sbProgress.setProgress(mediaPlayer.getCurrentPosition());
                        tvStartTime.setText(StringUtil.formatTime(mediaPlayer.getCurrentPosition()));
                    }
                });
            }
        }
    };

    /**
     * 音乐播放进度改变事件
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while playing; the timer's setProgress calls arrive
            // with fromUser false and so never seek the player.
            if (fromUser && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * 播放状态变化监听
     */
    private MainActivity.MusicListener musicListener = new MainActivity.MusicListener() {
        @Override
        public void onMusicStart(MediaPlayer mediaPlayer, MusicInfo musicInfo) {
            // Keeps the player passed by the callback, which the timer and the seek bar then read.
            SleepMusicActivity.this.mediaPlayer = mediaPlayer;
            initMusicState(musicInfo, true);
            // Redraws the rows so the pause icon moves to the track that started.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onMusicPause() {
            initMusicState(null, false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onMusicStop(MusicInfo musicInfo) {
            initMusicState(musicInfo, false);
            // A stop also rewinds the bar to zero, whereas a pause leaves it where it was.
            sbProgress.setProgress(0);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPlayerModeChanged(byte playMode) {
            ivPlayMode.setImageResource(MainActivity.getPlayModeRes(playMode));
        }
    };

    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(SleepMusicActivity.this);

        @Override
        public int getCount() {
            // The count and the items are read from MainActivity's list on every call, so the
            // adapter holds no copy of its own.
            return MainActivity.getMusicList().size();
        }

        @Override
        public Object getItem(int position) {
            return MainActivity.getMusicList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled; the ViewHolder kept in the view's tag
            // avoids repeated findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_smyy_item, null);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvSumm = (TextView) convertView.findViewById(R.id.tv_summ);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv_play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MusicInfo musicInfo = (MusicInfo) getItem(position);
            holder.tvTitle.setText(musicInfo.getName());
            // Every row shows the same summary text.
            holder.tvSumm.setText("天籁自然纯音乐，冥想催眠，从此告别失眠");
            // The row icon shows pause for the track MainActivity reports as playing and play for
            // every other track.
            if (MainActivity.isPlaying(musicInfo)) {
                holder.ivPlay.setImageResource(R.drawable.ic_pause);
            } else {
                holder.ivPlay.setImageResource(R.drawable.ic_play);
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvSumm;
            ImageView ivPlay;
        }
    }
}

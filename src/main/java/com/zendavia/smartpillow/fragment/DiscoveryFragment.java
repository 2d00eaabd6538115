/*
 * Shows a paged banner, links to the sleep knowledge, music and video screens, and a player bar
 * that mirrors and drives the music held by MainActivity. When the view is built it reads playback
 * state from MainActivity's static getters, then keeps it current through a MusicListener it
 * registers. Button presses call back into MainActivity. While a track plays, a one-second handler
 * timer refreshes the seekbar and elapsed time. The listener and the timer are dropped in
 * onDestroyView.
 */
package com.zendavia.smartpillow.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.SleepKnowledgeActivity;
import com.zendavia.smartpillow.activity.SleepMusicActivity;
import com.zendavia.smartpillow.activity.SleepVideoActivity;
import com.zendavia.smartpillow.bean.MusicInfo;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.view.CircleIndicator;
import com.zendavia.smartpillow2.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends BaseFragment {
    private CircleIndicator indicator;
    private List<View> viewList;
    private ViewPager viewPager;
    private ImageView ivSmcs;
    private ImageView ivSmyy;
    private ImageView ivCpsp;
    private TextView tvMusicName;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private SeekBar sbProgress;
    private ImageView ivPlayer;
    private ImageView ivPlayMode;
    private ImageView ivPlayPre;
    private ImageView ivPlayNext;
    private ImageView ivMusicList;

    /**
     * Taken from MainActivity when playback is running or starts, and null until then, which the
     * timer and the seek handling both check.
     */
    private MediaPlayer mediaPlayer;
    private MainActivity mainActivity;
    private Handler handler=new Handler();

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seeks only for user drags and only while playing. The progress shares the
            // getCurrentPosition scale, because the max is set from the track duration.
            if(fromUser){
                if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
                    mediaPlayer.seekTo(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private MainActivity.MusicListener musicListener=new MainActivity.MusicListener() {
        @Override
        public void onMusicStop(MusicInfo musicInfo) {
            initMusicState(musicInfo, false);// 重置音乐信息
            sbProgress.setProgress(0);// 停止后重置seekbar进度
        }

        @Override
        public void onMusicStart(MediaPlayer mediaPlayer,MusicInfo musicInfo) {
            // Keeps the player handed over by MainActivity so that the timer and the seek handling
            // can read its position.
            DiscoveryFragment.this.mediaPlayer=mediaPlayer;
            initMusicState(musicInfo,true);
        }

        @Override
        public void onMusicPause() {
            initMusicState(null,false);// 更新播放暂停图标
        }

        @Override
        public void onPlayerModeChanged(byte mode) {
            ivPlayMode.setImageResource(MainActivity.getPlayModeRes(mode));
            ivPlayMode.setTag(mode);// 其他页面改了模式, 这里的按钮从新模式接着切换
        }
    };

    /**
     * Reposts itself every second while the fragment is added and a player exists. Clearing the
     * handler's callbacks is what stops it.
     */
    private Runnable timerTask=new Runnable() {
        @Override
        public void run() {
            if(isAdded()&&mediaPlayer!=null){
                handler.postDelayed(this,1000);
                mainActivity.runOnUiThread(new Runnable() {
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
     * Serves the three banner views built in initData. instantiateItem returns the view itself as
     * the page key, which is why isViewFromObject compares by identity.
     */
    private PagerAdapter pagerAdapter=new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in viewList and is added again when the pager needs
            // that page.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view=viewList.get(position);
            container.addView(view);
            return viewList.get(position);
        }
    };

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_discovery;
    }

    @Override
    protected void initData() {
        // Requires the host to be MainActivity. This runs before inflation, so the banners are
        // ImageViews built in code rather than found in the layout.
        mainActivity=(MainActivity)mActivity;
        viewList=new ArrayList<View>();

        ImageView iv1=new ImageView(getActivity());
        iv1.setImageResource(R.drawable.discovery_banner1);
        viewList.add(iv1);

        ImageView iv2=new ImageView(getActivity());
        iv2.setImageResource(R.drawable.discovery_banner2);
        viewList.add(iv2);

        ImageView iv3=new ImageView(getActivity());
        iv3.setImageResource(R.drawable.discovery_banner3);
        viewList.add(iv3);
    }

    @Override
    protected void findView(View v) {
        viewPager=(ViewPager)v.findViewById(R.id.viewpager);
        indicator=(CircleIndicator) v.findViewById(R.id.indicator);
        ivSmcs=(ImageView)v.findViewById(R.id.iv_smcs);
        ivSmyy=(ImageView)v.findViewById(R.id.iv_smyy);
        ivCpsp=(ImageView)v.findViewById(R.id.iv_cpsp);
        tvMusicName=(TextView) v.findViewById(R.id.tv_music_name);
        tvStartTime=(TextView) v.findViewById(R.id.tv_start_time);
        tvEndTime=(TextView) v.findViewById(R.id.tv_end_time);
        sbProgress=(SeekBar)v.findViewById(R.id.seekbar);
        ivPlayer=(ImageView)v.findViewById(R.id.iv_player_state);
        ivPlayMode=(ImageView)v.findViewById(R.id.iv_player_mode);
        ivPlayPre=(ImageView)v.findViewById(R.id.iv_player_pre);
        ivPlayNext=(ImageView)v.findViewById(R.id.iv_player_next);
        ivMusicList=(ImageView)v.findViewById(R.id.iv_player_list);
    }

    @Override
    protected void initListener() {
        ivSmcs.setOnClickListener(this);
        ivSmyy.setOnClickListener(this);
        ivCpsp.setOnClickListener(this);
        ivPlayer.setOnClickListener(this);
        ivMusicList.setOnClickListener(this);
        // The listener is registered on MainActivity statically, and the matching removal is in
        // onDestroyView.
        MainActivity.addMusicListener(musicListener);
        sbProgress.setOnSeekBarChangeListener(seekBarChangeListener);
        ivPlayMode.setOnClickListener(this);
        ivPlayPre.setOnClickListener(this);
        ivPlayNext.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.removeMusicListener(musicListener);
        // Passing null clears every pending post, including the progress timer.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initUI() {
        setBackIconVisible(false);
        tvTitle.setText(R.string.discover);
        // The 15 dp margin is converted to pixels because setPageMargin takes pixels.
        viewPager.setPageMargin(ActivityUtil.dip2px(getActivity(), 15));
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        // 如果音乐正在播放则更新UI
        MusicInfo music=MainActivity.getCurrentMusic();
        // Takes the player only while music plays. A paused or stopped track shows its name with
        // the start icon and no timer.
        if(MainActivity.isPlaying()){
            mediaPlayer=MainActivity.getMediaPlayer();
            initMusicState(music, true);// 更新音乐相关状态
        }else{
            initMusicState(music, false);
        }
        // 设置播放模式
        byte mode=MainActivity.getPlayMode();
        // The tag holds the current mode as a Byte, which the mode button's click handling
        // advances from.
        ivPlayMode.setTag(mode);
        ivPlayMode.setImageResource(MainActivity.getPlayModeRes(mode));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==ivSmcs){// 睡眠常识
            Intent intent=new Intent(mActivity,SleepKnowledgeActivity.class);
            startActivity(intent);
        }else if(v==ivSmyy){// 睡眠音乐
            Intent intent=new Intent(mActivity,SleepMusicActivity.class);
            startActivity(intent);
        }else if(v==ivCpsp){//催眠视频
            Intent intent=new Intent(mActivity,SleepVideoActivity.class);
            startActivity(intent);
        }else if(v==ivMusicList){// 打开音乐播放列表
            Intent intent=new Intent(mActivity,SleepMusicActivity.class);
            startActivity(intent);
        }else if(v==ivPlayer){// 音乐播放
            // Pauses only when this fragment holds a player that is playing. Otherwise it asks
            // MainActivity to play its current track.
            if(mediaPlayer!=null&&mediaPlayer.isPlaying()){// 暂停音乐
                mainActivity.pauseMusic();
            }else{// 开始音乐
                MusicInfo music=MainActivity.getCurrentMusic();
                mainActivity.playMusic(music);

            }
        }else if(v==ivPlayPre){// 上一首歌
            mainActivity.playPreMusic();
        }else if(v==ivPlayNext){// 下一首歌
            mainActivity.playNextMusic();
        }else if(v==ivPlayMode){// 切换播放模式
            Object tag=v.getTag();
            if(tag!=null){// 以前设置过，则执行后面的逻辑
                // The tag is a Byte, so toString followed by Byte.valueOf recovers the same value.
                byte mode=Byte.valueOf(tag.toString());

                // Steps to the next mode value. Anything above PLAY_MODE_SINGLE wraps to
                // PLAY_MODE_LOOP, so repeated clicks cycle through the modes.
                mode++;
                if(mode>MainActivity.PLAY_MODE_SINGLE){
                    mode=MainActivity.PLAY_MODE_LOOP;
                }
                MainActivity.changePlayMode(mode);
                ivPlayMode.setTag(mode);
            }else{// 未设置过则使用模式1
                MainActivity.changePlayMode(MainActivity.PLAY_MODE_RANDOM);
                ivPlayMode.setTag(MainActivity.PLAY_MODE_RANDOM);
            }
        }
    }

    /**
     * With playing true, musicInfo must be non-null: this fills in the name, duration and seekbar
     * range and starts the timer. Otherwise the name changes only for a non-null track, the
     * elapsed text goes to zero, and every handler post is cleared, which stops the timer.
     */
    private void initMusicState(MusicInfo musicInfo, boolean playing){
        if(playing){
            tvMusicName.setText(musicInfo.getName());
            sbProgress.setMax(musicInfo.getDuration());
            ivPlayer.setImageResource(R.drawable.ic_player_stop);
            tvEndTime.setText(StringUtil.formatTime(musicInfo.getDuration()));
            handler.postDelayed(timerTask,1000);
        }else{
            if(musicInfo!=null){
                tvMusicName.setText(musicInfo.getName());
            }
            ivPlayer.setImageResource(R.drawable.ic_player_start);
            tvStartTime.setText(StringUtil.formatTime(0));
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

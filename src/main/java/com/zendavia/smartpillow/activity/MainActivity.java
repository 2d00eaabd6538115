/*
 * Hosts four tab screens switched by a radio group and also runs one static MediaPlayer that plays
 * the audio files bundled under the assets "music" folder. initData fills the static song list and
 * registers a receiver, so other screens can play, pause or skip songs by broadcasting the four
 * action strings, while the static helpers let them read player state and subscribe as
 * MusicListener. playIndex, curPosition, playMode and the listener list are static and shared by
 * every caller. On resume it sends the user to login when no user is stored, and otherwise asks to
 * turn Bluetooth on and connects to the saved device once it is on.
 */
package com.zendavia.smartpillow.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.MusicInfo;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.fragment.DiscoveryFragment;
import com.zendavia.smartpillow.fragment.HeartRateFragment;
import com.zendavia.smartpillow.fragment.MineFragment;
import com.zendavia.smartpillow.fragment.SleepReportFragment;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.PhoneUtil;
import com.zendavia.smartpillow2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends BaseActivity {

	private FragmentManager fragmentManager;
	private Fragment heartRateFragment;
	private Fragment discoveryFragment;
	private Fragment mineFragment;
	private Fragment reportFragment;
	
	private RadioGroup rgTab;
	private RadioButton rbTabHeartRate;
	private RadioButton rbTabSleepReport;
	private RadioButton rbDiscovery;
	private RadioButton rbTabMine;
	
	/**
	 * Filled from assets in initData and cleared first, so a second initData does not duplicate
	 * entries; static so the static accessors can read it.
	 */
	private final static ArrayList<MusicInfo> musics = new ArrayList<>();
	/**
	 * Also moved by playPreMusic, playNextMusic and playRandomMusic before they call playMusic,
	 * which then recomputes it from the song name.
	 */
	public static int playIndex = 0;//当前播放的歌曲在歌曲列表中的索引位置
	public static final byte PLAY_MODE_LOOP = 0;//循环播放
	public static final byte PLAY_MODE_RANDOM = 1;//随机播放
	public static final byte PLAY_MODE_SINGLE = 2;//单曲循环
	public static byte playMode = PLAY_MODE_LOOP;
	/**
	 * Handled by the receiver registered in initData; ACTION_PLAY_MUSIC expects a Serializable
	 * MusicInfo under the "music" extra.
	 */
	public static final String ACTION_PLAY_MUSIC = "action_play_music";
	public static final String ACTION_PAUSE_MUSIC = "action_pause_music";
	public static final String ACTION_PLAY_PRE_MUSIC = "action_play_pre_music";
	public static final String ACTION_PLAY_NEXT_MUSIC = "action_play_next_music";
	
	private BleHelper bleHelper;
	/**
	 * Maps each broadcast action to one player method; registered without a handler, so it runs on
	 * the main thread like the UI callers.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ACTION_PLAY_MUSIC.equals(action)) {
				MusicInfo music = (MusicInfo)intent.getSerializableExtra("music");
				playMusic(music);
			} else if(ACTION_PAUSE_MUSIC.equals(action)) {
				pauseMusic();
			} else if(ACTION_PLAY_PRE_MUSIC.equals(action)) {
				playPreMusic();
			} else if(ACTION_PLAY_NEXT_MUSIC.equals(action)) {
				playNextMusic();
			}
		}
	};
	
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_main;
	}
	
	@Override
	protected void initData() {
		// Released again in onDestroy.
		bleHelper = BleHelper.getInstance(this);
		fragmentManager = getFragmentManager();
		heartRateFragment = new HeartRateFragment();
		reportFragment = new SleepReportFragment();
		discoveryFragment = new DiscoveryFragment();
		mineFragment = new MineFragment();
		
		
		LogUtil.log(TAG + " initData-----------");
		//初始化播放器
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		//初始化音乐列表
		musics.clear();
		try {
			// Each file name under assets/music becomes one MusicInfo whose path is relative to
			// assets, as openFd in playMusic expects; on IOException the list stays empty.
			String[] names = getAssets().list("music");
			int len = names.length;
			for(int i=0;i<len;i++) {
				MusicInfo music = new MusicInfo();
				music.setName(names[i]);
				music.setPath("music/"+names[i]);
				musics.add(music);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PLAY_MUSIC);
		filter.addAction(ACTION_PAUSE_MUSIC);
		filter.addAction(ACTION_PLAY_PRE_MUSIC);
		filter.addAction(ACTION_PLAY_NEXT_MUSIC);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void findView() {
		rgTab = (RadioGroup)findViewById(R.id.rg_tab);
		rbTabHeartRate = (RadioButton)findViewById(R.id.rb_heart_rate);
		rbTabSleepReport = (RadioButton)findViewById(R.id.rb_sleep_report);
		rbTabMine = (RadioButton)findViewById(R.id.rb_mine);
	}

	@Override
	protected void initListener() {
		rgTab.setOnCheckedChangeListener(checkedChangeListener);
	}

	@Override
	protected void initUI() {
		// Checking the first tab fires checkedChangeListener, which puts the heart rate screen
		// into the content container, provided the listener is already attached.
		rbTabHeartRate.setChecked(true);
		
		// When Bluetooth is off, onResume asks to enable it and onActivityResult connects instead.
		if (bleHelper.isBluetoothOpen()) {
			connectDeviceIfNeed();
			
		}
	}

	/**
	 * Each tab replaces the whole content container with one of the fragment instances created
	 * once in initData; an unmatched id commits an empty transaction.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			FragmentTransaction trans = fragmentManager.beginTransaction();
			if(checkedId == R.id.rb_heart_rate) {
				trans.replace(R.id.content, heartRateFragment);
			} else if(checkedId == R.id.rb_sleep_report) {
				trans.replace(R.id.content, reportFragment);
			} else if(checkedId == R.id.rb_discover) {
				trans.replace(R.id.content, discoveryFragment);
			} else if(checkedId == R.id.rb_mine) {
				trans.replace(R.id.content, mineFragment);
			}
			//提交
			trans.commit();
		}
	};
	
	/**
	 * Called from playMusic's prepared and completion handlers, from pauseMusic and from
	 * changePlayMode.
	 */
	public static interface MusicListener {
		public void onMusicStart(MediaPlayer mediaPlayer, MusicInfo music);
		
		public void onMusicPause();
		
		public void onMusicStop(MusicInfo music);
		
		public void onPlayerModeChanged(byte playMode);
	}
	
	/**
	 * Static, so listeners stay registered until removeMusicListener is called; the contains check
	 * keeps one entry per listener.
	 */
	private static ArrayList<MusicListener> musicListeners = new ArrayList<>();
	
	public static void addMusicListener(MusicListener musicListener) {
		if(musicListener!=null && !musicListeners.contains(musicListener))
			musicListeners.add(musicListener);
	}
	
	public static void removeMusicListener(MusicListener musicListener) {
		musicListeners.remove(musicListener);
	}
	
	private static MediaPlayer mediaPlayer;
	/**
	 * Milliseconds saved by pauseMusic so playMusic can resume the same song; set back to 0
	 * whenever the song changes or finishes.
	 */
	private static int curPosition;
	
	public static MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	
	public static boolean isPlaying() {
		return mediaPlayer!=null && mediaPlayer.isPlaying();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	public static MusicInfo getCurrentMusic() {
		return musics.get(playIndex);
	}
	
	/**
	 * Matches by name rather than by reference because broadcast songs are separate objects; an
	 * unknown name gives 0, the same as the first song. Example: list [a, b, c] and a song named
	 * "c" gives 2.
	 */
	public static int getMusicIndex(MusicInfo music) {
		int idx = 0;
		int size = musics.size();
		for(int i=0;i<size;i++) {
			if(musics.get(i).getName().equals(music.getName())) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	public static ArrayList<MusicInfo> getMusicList() {
		return musics;
	}

	/**
	 * Resumes from curPosition only when the requested song is already the current one; any other
	 * song starts from 0.
	 */
	public void playMusic(final MusicInfo music) {
		try {
			LogUtil.log(TAG+" playMusic curPosition:"+curPosition+",music:"+music+",mediaPlayer:"+mediaPlayer);
			if(getMusicIndex(music) != playIndex) curPosition = 0;// 换歌从头播放
			playIndex = getMusicIndex(music);
			// The player may still hold the previous song, and reset returns it to the state where
			// setDataSource is allowed.
			mediaPlayer.reset();
			AssetFileDescriptor afd = getAssets().openFd(music.getPath());
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			LogUtil.log(TAG+" playMusic getStartOffset:"+afd.getStartOffset()+",getLength:"+afd.getLength());
			afd.close();
			
			// Tells listeners the song stopped, then picks the next one by playMode; each choice
			// re-enters playMusic, which installs fresh listeners on the same player.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					LogUtil.log(TAG+" onCompletion duration:"+mediaPlayer.getDuration());
					curPosition = 0;
					for(MusicListener musicListener:musicListeners)
						musicListener.onMusicStop(music);
					if(getPlayMode() == PLAY_MODE_LOOP)
						playMusic(musics.get((playIndex+1)%musics.size()));// 列表循环: 最后一首之后回到第一首
					else if(getPlayMode() == PLAY_MODE_RANDOM) {
						// Chooses an index different from the current one.
						playRandomMusic();
					} else if(getPlayMode() == PLAY_MODE_SINGLE) {
						// curPosition was just set to 0, so the same song restarts from the
						// beginning.
						playMusic(music);
					}
						
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					int duration = mediaPlayer.getDuration();
					LogUtil.log(TAG+" onPrepared duration:"+duration);
					music.setDuration(duration);
					musics.get(getMusicIndex(music)).setDuration(duration);// 广播传来的music是副本, 列表里的也要设
					for(MusicListener musicListener:musicListeners)
						musicListener.onMusicStart(mediaPlayer, music);
				}
			});
			// Blocks until the file is ready; any failure here or above lands in the catch, which
			// only logs.
			mediaPlayer.prepare();
			
			// Only a song resumed after pauseMusic has a saved position.
			if(curPosition>0) {
				mediaPlayer.seekTo(curPosition);
			}
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log(TAG+" playSound err-------------:"+e.getMessage());
		}
	}
	
	/**
	 * Does nothing when not playing; the saved position lets a later playMusic with the same song
	 * continue from there.
	 */
	public void pauseMusic() {
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			curPosition = mediaPlayer.getCurrentPosition();
			for(MusicListener musicListener:musicListeners)
				musicListener.onMusicPause();
		}
	}
	
	/**
	 * At the first song it does nothing, unlike loop-mode completion, which wraps around.
	 */
	public void playPreMusic() {
		if(playIndex>0) {
			playIndex--;
			curPosition = 0;
			MusicInfo music = getCurrentMusic();
			playMusic(music);
		}
	}
	
	/**
	 * At the last song it does nothing.
	 */
	public void playNextMusic() {
		if(playIndex < musics.size()-1) {
			playIndex++;
			curPosition = 0;
			MusicInfo music = getCurrentMusic();
			playMusic(music);
		}
	}
	
	/**
	 * Redraws until the index differs from the current one; example: 4 songs and current index 1,
	 * so a draw of 1 is rejected and drawn again.
	 */
	public void playRandomMusic() {
		Random random = new Random();
		int idx = 0;
		do {
			idx = random.nextInt(musics.size());
		} while(idx == getPlayIndex());
		playIndex = idx;
		curPosition = 0;
		MusicInfo music = getCurrentMusic();
		playMusic(music);
	}
	
	public static int getPlayIndex() {
		return playIndex;
	}
	
	public static byte getPlayMode() {
		return playMode;
	}
	
	/**
	 * Listeners are told only on an actual change.
	 */
	public static void changePlayMode(byte playMode) {
		if(MainActivity.playMode != playMode) {
			MainActivity.playMode = playMode;
			for(MusicListener musicListener:musicListeners)
				musicListener.onPlayerModeChanged(playMode);
		}
	}
	
	/**
	 * True only while playing and when the current song has the same name as the given one.
	 */
	public static boolean isPlaying(MusicInfo music) {
		boolean isPlaying = isPlaying();
		if(isPlaying) {
			LogUtil.log("isPlaying music:"+music+",currentMusic:"+MainActivity.getCurrentMusic());
			isPlaying = MainActivity.getCurrentMusic().getName().equals(music.getName());
		}
		return isPlaying;
	}
	
	/**
	 * Any mode other than random or single gets the loop icon.
	 */
	public static int getPlayModeRes(byte mode) {
		int res = R.drawable.ic_play_mode_loop;
		if(mode == PLAY_MODE_RANDOM) 
			res = R.drawable.ic_play_mode_random;
		else if(mode == PLAY_MODE_SINGLE)
			res = R.drawable.ic_playe_mode_single;
		return res;
	}
	
	/**
	 * Connects only when a device is saved for the user, scanning for it by its serial number.
	 */
	public void connectDeviceIfNeed() {
		BleDevice bleDevice = GlobalInfo.getUserDevice();
		LogUtil.log(TAG+" selectOrConnect device:"+bleDevice);
		if (bleDevice != null) {
			String sn = bleDevice.getSn();
			bleHelper.scanAndConnect(sn);
		}
	}
	
	/**
	 * Sets the report screen's static state before checking the tab, because checking the tab is
	 * what switches the fragment.
	 */
	public void go2ReportTab() {
		SleepReportFragment.setReportType(SleepReportFragment.REPORT_DAY);
		SleepReportFragment.needDownloadReport = true;
		rbTabSleepReport.setChecked(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UserInfo user = GlobalInfo.getUser();
		
		LogUtil.log(TAG+" onResume user:"+user);
		// Without a stored user it goes to login and finishes, skipping the Bluetooth check.
		if (user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		// The answer arrives in onActivityResult with REQCODE_OPEN_BT.
		if(!bleHelper.isBluetoothOpen()){
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
			startActivityForResult(intent, BleHelper.REQCODE_OPEN_BT);  
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == BleHelper.REQCODE_OPEN_BT) {
			// On that phone model a cancel result still connects; on other phones any result
			// except OK closes the activity.
			if(PhoneUtil.isSamsungNote3() && resultCode== Activity.RESULT_CANCELED) {
				connectDeviceIfNeed();
			}else if(resultCode == Activity.RESULT_OK){
				connectDeviceIfNeed();
			}else{
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(bleHelper != null)
			bleHelper.release();
		mediaPlayer.release();
		mediaPlayer = null;
		// Cleared so the next instance starts songs from the beginning; playIndex and playMode
		// keep their values.
		curPosition = 0;
		unregisterReceiver(receiver);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation first; returning true consumes the key, so the default back
		// handling does not also run.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tips);
			dialog.setMessage(R.string.tips_exist);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.show();	
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}

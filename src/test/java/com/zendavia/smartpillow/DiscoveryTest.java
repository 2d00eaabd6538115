/*
 * Drives MainActivity's discovery tab and the sleep knowledge, sleep music and product video
 * screens under Robolectric, checking where taps lead, what the lists show and how the shared
 * music player behaves. setUp registers every file under assets/music with ShadowMediaPlayer,
 * keyed by its offset inside the apk and timed from its WAV header, so the app's player sees real
 * track lengths. It then resets MainActivity's static play index and mode and opens MainActivity.
 * Each activity built through open() is recorded so that tearDown can close it. Time moves only
 * through idle(), which advances the main looper, so playback positions and track completion
 * follow that simulated clock.
 */
package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.SleepKnowledgeActivity;
import com.zendavia.smartpillow.activity.SleepMusicActivity;
import com.zendavia.smartpillow.activity.SleepNousDetailActivity;
import com.zendavia.smartpillow.activity.SleepVideoActivity;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Discovery tab: banner and tiles, sleep knowledge, sleep music and its player, product video. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    // assets/music, sorted as AssetManager lists them, and their lengths in ms
    private static final String[] TRACKS = {"forest.wav", "rain.wav", "sea.wav"};
    /**
     * Each index matches TRACKS. The tests use these values as seek bar maxima and as the time to
     * idle until a track ends, so they must agree with the WAV headers read in setUp: forest's
     * 3000 ms shows as the end time "00:03".
     */
    private static final int[] LENGTHS = {3000, 1000, 2000};

    /**
     * Holds the controllers built by open(), in the order they were opened. tearDown walks the
     * list backwards, so a screen opened later is destroyed before the screens beneath it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the heart-rate tab (shown first) skips its first-run guide
        app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit().putBoolean("main_guide", true).commit();
        // Puts a fresh, empty user in GlobalInfo before MainActivity is created.
        GlobalInfo.setUser(new UserInfo());
        // playIndex and playMode are static, so they carry over from one test to the next.
        // Resetting them makes every test start on track 0 in loop mode.
        MainActivity.playIndex = 0;
        MainActivity.playMode = MainActivity.PLAY_MODE_LOOP;
        // The app plays an asset by (apk fd, offset, length): the offset inside the apk tells the assets apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Each music asset gets a MediaInfo whose key is built the same way as the app's (fd,
        // offset, length) data source. It carries the length read from the header and a
        // preparation delay of 0.
        for (String name : app.getAssets().list("music")) {
            AssetFileDescriptor afd = app.getAssets().openFd("music/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(wavMillis(app.getAssets().open("music/" + name)), 0));
        }
        // MainActivity is opened last, so the media infos and the reset statics are already in
        // place when its player is set up.
        main = open(MainActivity.class, null);
    }

    /** The length a WAV header gives: data bytes / bytes per second. */
    private static int wavMillis(InputStream in) throws Exception {
        // Reads the canonical 44-byte WAV header. Bytes 28-31 hold the byte rate and bytes 40-43
        // hold the size of the data chunk, both little-endian.
        byte[] h = new byte[44];
        // A short read fails the test here instead of parsing zeros.
        assertEquals(44, in.read(h));
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        // Example: a 16-bit mono 44100 Hz file has a byte rate of 88200, so 264600 data bytes give
        // 264600 * 1000 / 88200 = 3000 ms. Widening to long before the multiply keeps data sizes
        // above about 2.1 million bytes from overflowing an int.
        return (int) (b.getInt(40) * 1000L / b.getInt(28));
    }

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Pausing and stopping before destroy gives each activity the full lifecycle on its
            // way out.
            opened.get(i).pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so views and listeners exist
        // when it returns.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within the next ms milliseconds of the paused
        // clock. With 0 it runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs whatever the handler posted, such as broadcasts and UI
        // updates.
        idle(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent next(Activity a, Class<?> expected) {
        // Takes the intent off the shadow's queue, so each start is checked once and the next call
        // sees the following one. If nothing was started, i is null and the test fails with a
        // NullPointerException.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private Activity discoveryTab() {
        // The tab's views live in MainActivity's own hierarchy, so the activity itself serves for
        // view lookups.
        click(main, R.id.rb_discover);
        return main;
    }

    private static int playing() {
        // Checks that playback is on before reading the index, so every caller asserts both.
        assertTrue(MainActivity.isPlaying());
        return MainActivity.getPlayIndex();
    }

    @Test
    public void bannerAndTilesOpenTheScreens() {
        Activity tab = discoveryTab();
        assertEquals(3, ((ViewPager) tab.findViewById(R.id.viewpager)).getAdapter().getCount());
        // Track 0 is named before anything plays, because setUp reset playIndex to 0.
        assertEquals(TRACKS[0], text(tab, R.id.tv_music_name));
        click(tab, R.id.iv_smcs);
        next(tab, SleepKnowledgeActivity.class);
        click(tab, R.id.iv_smyy);
        next(tab, SleepMusicActivity.class);
        // The mini player's list icon leads to the same music screen as the tile.
        click(tab, R.id.iv_player_list);
        next(tab, SleepMusicActivity.class);
        click(tab, R.id.iv_cpsp);
        next(tab, SleepVideoActivity.class);
    }

    @Test
    public void sleepKnowledgeListsFiveTipsAndOpensOne() {
        SleepKnowledgeActivity k = open(SleepKnowledgeActivity.class, null);
        assertEquals(3, ((ViewPager) k.findViewById(R.id.viewpager)).getAdapter().getCount());
        ListView list = (ListView) k.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        // Builds row 2, the third tip, straight from the adapter.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(k.getString(R.string.sleep_nous3_title), ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // long summaries are cut to 45 characters in the list
        assertEquals(k.getString(R.string.sleep_nous3_summery).substring(0, 45) + "......",
                ((TextView) row.findViewById(R.id.tv_summ)).getText().toString());

        list.performItemClick(row, 2, 0);
        // The detail screen is opened with the exact intent the list started, so the extras the
        // list put in it drive the detail view.
        SleepNousDetailActivity d = open(SleepNousDetailActivity.class, next(k, SleepNousDetailActivity.class));
        assertEquals(k.getString(R.string.sleep_nous3_title), text(d, R.id.tv_title));
        assertEquals(k.getString(R.string.sleep_nous3_summery), text(d, R.id.tv_summ));
        // The detail image is identified by the resource it was created from.
        assertEquals(R.drawable.ic_smcs_a3, shadowOf(((ImageView) d.findViewById(R.id.iv_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void miniPlayerPlaysPausesAndResumes() {
        Activity tab = discoveryTab();
        SeekBar seek = (SeekBar) tab.findViewById(R.id.seekbar);
        // The first tap starts track 0, since the index was reset.
        click(tab, R.id.iv_player_state);
        assertEquals(0, playing());
        assertEquals(LENGTHS[0], seek.getMax());
        assertEquals("00:03", text(tab, R.id.tv_end_time));
        // After 1.5 s of simulated playback, the start-time label shows whole seconds ("00:01")
        // and the progress has reached at least 1000.
        idle(1500);
        assertEquals("00:01", text(tab, R.id.tv_start_time));
        assertTrue(seek.getProgress() >= 1000);

        click(tab, R.id.iv_player_state);// pause
        assertFalse(MainActivity.isPlaying());
        // Records where the pause left the player, so the resume check can compare against it.
        int at = MainActivity.getMediaPlayer().getCurrentPosition();
        click(tab, R.id.iv_player_state);// resume where it stopped
        assertEquals(0, playing());
        // Resuming keeps the paused position instead of restarting the track.
        assertEquals(at, MainActivity.getMediaPlayer().getCurrentPosition());
        // a user drag seeks the player
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2500, true);
        // The listener was called with fromUser set to true, and 2500 ms falls within track 0's
        // 3000 ms.
        idle(0);
        assertEquals(2500, MainActivity.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void sleepMusicListPlaysTheTappedTrack() {
        SleepMusicActivity m = open(SleepMusicActivity.class, null);
        ListView list = (ListView) m.findViewById(R.id.list);
        assertEquals(TRACKS.length, list.getAdapter().getCount());
        // Row 2 is sea.wav, the third name in the order AssetManager lists the files.
        assertEquals(TRACKS[2], ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_title)).getText());

        list.performItemClick(null, 2, 0);// a broadcast to MainActivity's player
        idle(0);
        // After idle(0) delivers the broadcast, track 2 plays and the screen names it.
        assertEquals(2, playing());
        assertEquals(TRACKS[2], text(m, R.id.tv_music_name));
        // The playing row shows the pause icon.
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId());
        list.performItemClick(null, 2, 0);// the playing row pauses
        idle(0);
        assertFalse(MainActivity.isPlaying());
        // From paused track 2, previous starts track 1 and next then returns to 2.
        click(m, R.id.iv_player_pre);
        assertEquals(1, playing());
        click(m, R.id.iv_player_next);
        assertEquals(2, playing());

        // On a device the broadcast's extras arrive as a copy of the track; opened again while that
        // track plays, the screen still gets its length from the list.
        Parcel p = Parcel.obtain();
        // A round trip through a Parcel yields a deserialized copy of track 0, not the list's own
        // object.
        p.writeSerializable(MainActivity.getMusicList().get(0));
        p.setDataPosition(0);
        // Broadcasting that copy switches playback to track 0.
        m.sendBroadcast(new Intent(MainActivity.ACTION_PLAY_MUSIC).putExtra("music", p.readSerializable()));
        idle(0);
        // Removes the music screen's controller, the last one opened, and destroys it here, so
        // tearDown does not destroy it a second time.
        opened.remove(opened.size() - 1).destroy();
        m = open(SleepMusicActivity.class, null);
        // The reopened screen must show track 0's 3000 ms as its maximum and "00:03" as its end
        // time.
        assertEquals(LENGTHS[0], ((SeekBar) m.findViewById(R.id.seekbar)).getMax());
        assertEquals("00:03", text(m, R.id.tv_end_time));
    }

    @Test
    public void previousAndNextStopAtTheEndsAndStartTracksFromTheTop() {
        Activity tab = discoveryTab();
        click(tab, R.id.iv_player_pre);// first track: nothing before it
        assertFalse(MainActivity.isPlaying());
        click(tab, R.id.iv_player_state);
        idle(1500);
        click(tab, R.id.iv_player_state);// pause at 1.5 s, then the next track starts from 0
        click(tab, R.id.iv_player_next);
        assertEquals(1, playing());
        // The new track starts near 0, not at the 1500 ms where the previous one paused. The 100
        // ms bound leaves room for a little playback.
        assertTrue(MainActivity.getMediaPlayer().getCurrentPosition() < 100);
        // The seek bar's maximum follows the new track: 1000 ms.
        assertEquals(LENGTHS[1], ((SeekBar) tab.findViewById(R.id.seekbar)).getMax());
        click(tab, R.id.iv_player_next);
        click(tab, R.id.iv_player_next);// last track: nothing after it
        // Two more taps on next from track 1 stop at index 2, which is still playing.
        assertEquals(2, playing());
    }

    @Test
    public void playModesPickTheTrackAfterOneEnds() {
        Activity tab = discoveryTab();
        ImageView mode = (ImageView) tab.findViewById(R.id.iv_player_mode);
        click(tab, R.id.iv_player_next);
        // Two taps on next from track 0 reach the last track.
        click(tab, R.id.iv_player_next);
        assertEquals(2, playing());
        // Idling for track 2's full 2000 ms lets its completion fire.
        idle(LENGTHS[2]);// loop: after the last comes the first
        assertEquals(0, playing());

        // Each tap moves the mode on: loop, then random, then single, then back to loop, as the
        // clicks in this test show.
        click(tab, R.id.iv_player_mode);
        assertEquals(MainActivity.PLAY_MODE_RANDOM, MainActivity.getPlayMode());
        assertEquals(R.drawable.ic_play_mode_random, shadowOf(mode.getDrawable()).getCreatedFromResId());
        // Once track 0's 3000 ms run out, the random pick is expected to differ from the track
        // that just ended.
        idle(LENGTHS[0]);// random: another track
        int r = playing();
        assertTrue(r != 0);

        click(tab, R.id.iv_player_mode);
        assertEquals(MainActivity.PLAY_MODE_SINGLE, MainActivity.getPlayMode());
        // Idling for exactly the length of the randomly chosen track r gives one completion.
        idle(LENGTHS[r]);// single: the same again
        assertEquals(r, playing());

        // a mode set on the music screen: the tab's button goes on from it
        SleepMusicActivity m = open(SleepMusicActivity.class, null);
        // The music screen's button moves single on to loop, and the tab's button then continues
        // to random, so both buttons act on MainActivity's static mode.
        click(m, R.id.iv_player_mode);
        assertEquals(MainActivity.PLAY_MODE_LOOP, MainActivity.getPlayMode());
        click(tab, R.id.iv_player_mode);
        assertEquals(MainActivity.PLAY_MODE_RANDOM, MainActivity.getPlayMode());
    }

    @Test
    public void productVideoPlaysTheRawVideo() throws Exception {
        SleepVideoActivity v = open(SleepVideoActivity.class, null);
        VideoView video = (VideoView) v.findViewById(R.id.video_view);
        ShadowVideoView sv = shadowOf(video);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.pro_video, sv.getVideoURIString());
        InputStream in = app.getResources().openRawResource(R.raw.pro_video);
        // MP4-family files hold "ftyp" at bytes 4-7, right after the 4-byte box size. Skipping 4
        // bytes and reading 4 checks that the raw resource is such a file.
        in.skip(4);
        assertEquals("ftyp", new String(new byte[]{(byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read()}));
        // The summary is the product_video_content_ format string filled with the mini_sleep
        // string.
        assertEquals(v.getString(R.string.product_video_content_, v.getString(R.string.mini_sleep)), text(v, R.id.tv_product_video_summ));

        sv.setDuration(2000);// the clip's length: VideoView's shadow opens no player
        click(v, R.id.iv_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The tap put the video into the START state and made the view visible.
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        // The completion is delivered with a null player. The screen then hides the video and
        // shows the play icon again.
        sv.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_video).getVisibility());
        assertEquals(View.GONE, video.getVisibility());
    }
}

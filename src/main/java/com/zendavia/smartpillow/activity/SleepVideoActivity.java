/*
 * Plays a video bundled as a raw resource in a VideoView with standard media controls. An image
 * stands in for the player until it is tapped. The tap hides the image, shows the VideoView and
 * starts playback, and when the video ends the completion listener swaps the two views back.
 * Playback is stopped when the activity is destroyed.
 */
package com.zendavia.smartpillow.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendavia.smartpillow2.R;

public class SleepVideoActivity extends BaseActivity {
    private ImageView ivVideo;
    private VideoView videoView;
    private TextView tvVideoSumm;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_sleep_video;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        ivVideo = (ImageView) findViewById(R.id.iv_video);
        videoView = (VideoView) findViewById(R.id.video_view);
        tvVideoSumm = (TextView) findViewById(R.id.tv_product_video_summ);
        String pName = getString(R.string.mini_sleep);
        // The summary is a format string filled with the product name from R.string.mini_sleep.
        tvVideoSumm.setText(getString(R.string.product_video_content_, pName));
    }

    @Override
    protected void initListener() {
        ivVideo.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        tvTitle.setText(R.string.cpsp);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // An android.resource URI of the form package/resource-id lets VideoView open the raw file
        // packaged with the app.
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.pro_video;
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion brings back the placeholder image, so the user can tap it to play
                // again.
                videoView.setVisibility(View.GONE);
                ivVideo.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == ivVideo) {
            ivVideo.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Playback begins only on this tap; initUI only sets the URI and the controller.
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the video player along with the activity.
        videoView.stopPlayback();
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(SleepVideoActivity.this);

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_cpsp_item, null);
                holder = new ViewHolder();
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.tvSumm = (TextView) convertView.findViewById(R.id.tv_summ);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            String pName = getString(R.string.mini_sleep);
            holder.tvSumm.setText(getString(R.string.product_video_content_, pName));
            return convertView;
        }

        class ViewHolder {
            ImageView ivPlay;
            TextView tvSumm;
        }
    }
}

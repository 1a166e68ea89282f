package com.smart.electric.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays asset audio through one MediaPlayer; mPaths queues clips to play back to back.
 */
public class VoiceUtils {

    public static VoiceUtils sVoiceUtils;

    private Context mContext;
    private MediaPlayer mBackgroundMediaPlayer;
    private boolean isPause;

    /**
     * Lazily made single instance; context arguments after the first call are ignored.
     */
    public static VoiceUtils getVoiceUtils(Context context) {
        if (sVoiceUtils == null) {
            sVoiceUtils = new VoiceUtils(context);
        }
        return sVoiceUtils;
    }

    // 用来存放所有的地址
    private List<String> mPaths = new ArrayList<String>();

    private VoiceUtils(Context context) {

        this.mContext = context;
        initData();
    }

    private void initData() {
        mPaths.clear();
    }

    /**
     * 播放一段音频
     *
     * @param path 音频地址
     */
    public void playVoice(String path) {
        // The queue holds just this clip, so nothing follows it on completion unless continuePlay
        // adds it behind the head.
        mPaths.clear();
        mPaths.add(path);
        if (mBackgroundMediaPlayer != null) {
            stopVoice();
            mBackgroundMediaPlayer.release();
        }
        mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.start();
        }
    }

    /**
     * 连续播放多个音频
     *
     * @param paths 音频地址集合
     */
    public void playVoice(List<String> paths) {

        if (paths == null || paths.size() == 0) {
            return;
        }

        // Copy first: paths may be mPaths itself, which clear() would otherwise empty.
        List<String> list = new ArrayList<>(paths);
        mPaths.clear();
        mPaths.addAll(list);

        if (mBackgroundMediaPlayer != null) {
            stopVoice();
            mBackgroundMediaPlayer.release();
        }
        mBackgroundMediaPlayer = createMediaplayerFromAssets(mPaths.get(0));
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.seekTo(0);
            mBackgroundMediaPlayer.start();
        } else {
            // A clip that fails to load is dropped, so the rest of the queue still plays.
            mPaths.remove(0);
            playVoice(mPaths);
        }
    }

    /**
     * 继续播放上一段音频结束后的音频
     *
     * @param path 音频地址
     */
    public void continuePlay(String path) {
        // While playing, the added path waits for the completion listener; when idle, the queue
        // restarts from its head.
        mPaths.add(path);
        if (!isVoicePlaying()) {
            playVoice(mPaths);
        }
    }

    /**
     * 停止播放语音
     */
    public void stopVoice() {
        isPause = false;
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.stop();
        }
    }

    /**
     * 暂停播放语音
     */
    public void pauseVoice() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            isPause = true;
            mBackgroundMediaPlayer.pause();
        }
    }

    /**
     * 继续播放暂停的语音
     */
    public void resumeVoice() {
        // Resumes only after pauseVoice; stopVoice resets isPause so a stopped player stays
        // stopped.
        if (mBackgroundMediaPlayer != null && isPause) {
            isPause = false;
            mBackgroundMediaPlayer.start();
        }
    }

    // 获取播放语音的状态
    public boolean isVoicePlaying() {
        return (mBackgroundMediaPlayer == null) ? false : mBackgroundMediaPlayer.isPlaying();
    }

    // 停止并且释放MediaPlayer
    public void end() {

        stopVoice();
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setOnCompletionListener(null);
            mBackgroundMediaPlayer.release();
            mBackgroundMediaPlayer = null;
        }
        initData();
    }

    // 根据assets中的路径创建MediaPlayer
    private MediaPlayer createMediaplayerFromAssets(final String path) {

        // The descriptor is closed once the player has taken its data source, and on failure.
        try (AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(path)) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mediaPlayer.prepare();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Drop the finished head, then play the next; an empty queue makes playVoice
                    // return.
                    if (mPaths.size() > 0) {
                        mPaths.remove(0);
                        playVoice(mPaths);
                    }
                }
            });

            return mediaPlayer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

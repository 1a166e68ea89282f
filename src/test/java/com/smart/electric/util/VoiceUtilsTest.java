/*
 * Exercises the voice player on its own. A list plays clip after clip, continuePlay queues behind
 * a playing clip or starts at once when idle, and pause, resume, stop and end change the playing
 * state. Time is advanced on the main looper, and each clip is one second long, as startHost sets
 * it.
 */
package com.smart.electric.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.smart.electric.Tester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceUtilsTest {

    private VoiceUtils voice;
    /**
     * The shared list that startHost fills from MediaPlayer's data sources.
     */
    private final List<String> played = Tester.played;

    @Before
    public void setUp() throws Exception {
        voice = VoiceUtils.getVoiceUtils(Tester.startHost());
    }

    @After
    public void tearDown() {
        // end runs after every test so no clip carries into the next.
        voice.end();
    }

    /** Each clip lasts one second. */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listPlaysBackToBack() {
        voice.playVoice(Arrays.asList("开始测试.mp3", "测试结束.mp3"));
        assertTrue(voice.isVoicePlaying());
        // Only the first clip has been handed over; the second waits for the first to complete.
        assertEquals(Arrays.asList("开始测试.mp3"), played);
        play(1000);
        assertEquals(Arrays.asList("开始测试.mp3", "测试结束.mp3"), played);
        play(1000);
        assertFalse(voice.isVoicePlaying());
    }

    @Test
    public void continuePlayQueuesWhilePlayingAndPlaysAtOnceWhenIdle() {
        voice.playVoice("开始测试.mp3");
        voice.continuePlay("测试继续.mp3");
        assertEquals(Arrays.asList("开始测试.mp3"), played);
        play(1000);
        assertEquals(Arrays.asList("开始测试.mp3", "测试继续.mp3"), played);
        play(1000);
        assertFalse(voice.isVoicePlaying());

        voice.continuePlay("测试结束.mp3");
        assertTrue(voice.isVoicePlaying());
        assertEquals("测试结束.mp3", played.get(2));
        // No clip from the earlier queue was replayed.
        assertEquals(3, played.size());
    }

    @Test
    public void pauseResumeAndStop() {
        voice.playVoice("低电提示.mp3");
        voice.pauseVoice();
        assertFalse(voice.isVoicePlaying());
        voice.resumeVoice();
        assertTrue(voice.isVoicePlaying());

        voice.pauseVoice();
        voice.stopVoice();
        // After stop, resume does not restart playback.
        voice.resumeVoice();
        assertFalse(voice.isVoicePlaying());

        voice.playVoice("开始测试.mp3");
        voice.end();
        assertFalse(voice.isVoicePlaying());
    }
}

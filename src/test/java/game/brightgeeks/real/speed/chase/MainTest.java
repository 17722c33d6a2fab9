package game.brightgeeks.real.speed.chase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Each job of the game driven through Main's own views, its Handler loop and its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    ActivityController<Main> controller;
    Main main;

    @Before
    public void host() {
        // The host's part: media info for the music, which Robolectric's player needs to play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Frames come with the looper's clock, as on a device, instead of running it ahead.
        ShadowChoreographer.setPaused(true);
    }

    Main launch() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        tick(100);
        return main;
    }

    /** Steps of 10 ms: a view change holds the Handler's next tick until the next frame is drawn. */
    void tick(long ms) {
        for (long i = 0; i < ms; i += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        assertTrue(main.findViewById(id).performClick());
        tick(0);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    float volume() {
        return shadowOf(main.mp).getLeftVolume();
    }

    int best() {
        return PreferenceManager.getDefaultSharedPreferences(main).getInt("score", -1);
    }

    List<?> effects() {
        return ReflectionHelpers.getField(shadowOf(main.sndpool), "playedSounds");
    }

    /** Puts a car, coin or time bonus onto the hero, the test's input for a meeting. */
    void meet(int id) {
        main.findViewById(id).setX(main.hero.getX());
        main.findViewById(id).setY(main.hero.getY());
        tick(50);
    }

    @Test
    public void launchShowsTheScaledMainMenuWithMusic() {
        launch();
        assertTrue(shown(R.id.main));
        assertEquals(View.GONE, main.findViewById(R.id.game).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.result).getVisibility());
        assertEquals(main.getString(R.string.btn_mute), text(R.id.btn_sound));
        Typeface font = ((TextView) main.findViewById(R.id.txt_time)).getTypeface();
        assertTrue(font != null && font != ((TextView) main.findViewById(R.id.btn_start)).getTypeface());
        assertEquals((int) main.DpToPx(32), main.hero.getLayoutParams().width);
        assertEquals(main.DpToPx(24), ((TextView) main.findViewById(R.id.txt_time)).getTextSize(), 0.01);
        assertTrue(main.mp.isPlaying());
        assertEquals(0.2f, volume(), 0);
    }
}

/*
 * Drives Main through Robolectric. launch() builds and resumes the activity, then tick() advances
 * the paused main looper in 10 ms steps, so the game's Handler loop, countdown and delayed posts
 * run on a simulated clock. Helpers read Main's views, its shadowed MediaPlayer and SoundPool, and
 * the default SharedPreferences. meet() lays an item over the hero so the next steps register a
 * meeting. Every test calls launch() first, because all helpers read the controller and main
 * fields it sets, and a second launch() replaces both. Timings count from the Start click: the
 * countdown starts at 20, and the result screen appears about three seconds after a round ends.
 */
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

    /**
     * Kept so tests can drive the lifecycle themselves (pause, resume, stop, destroy) after
     * launch() has set it.
     */
    ActivityController<Main> controller;
    Main main;

    /**
     * Runs before every test and before any launch(). The media info gives the music a 600000 ms
     * (ten minute) length and a zero preparation delay, so the player is ready as soon as Main
     * starts it.
     */
    @Before
    public void host() {
        // The host's part: media info for the music, which Robolectric's player needs to play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Frames come with the looper's clock, as on a device, instead of running it ahead.
        ShadowChoreographer.setPaused(true);
    }

    Main launch() {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // 100 ms tick then runs whatever those steps posted, so views are laid out before a test
        // reads sizes.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        tick(100);
        return main;
    }

    /** Steps of 10 ms: a view change holds the Handler's next tick until the next frame is drawn. */
    void tick(long ms) {
        // Time moves in whole 10 ms steps, so the total rounds up: tick(25) steps at 0, 10 and 20,
        // which advances 30 ms. tick(0) skips the loop entirely.
        for (long i = 0; i < ms; i += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Runs tasks already due at the final time without moving the clock, which is all a click
        // or key press needs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // performClick returns true only when a click listener is set, so this also checks that
        // the view is wired to Main.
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
        // Only the left channel is read; tests expect 0.2 when sound is on and 0 when muted or in
        // the background.
        return shadowOf(main.mp).getLeftVolume();
    }

    int best() {
        // -1 is the default when no "score" is stored, which is how tests tell that no best was
        // ever saved.
        return PreferenceManager.getDefaultSharedPreferences(main).getInt("score", -1);
    }

    void setBest(int score) {
        // commit() writes synchronously, so Main sees the new best on the very next read.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("score", score).commit();
    }

    List<?> effects() {
        // Reads the shadow's private playedSounds list by reflection; the tests compare its length
        // before and after an action to count effects played.
        return ReflectionHelpers.getField(shadowOf(main.sndpool), "playedSounds");
    }

    /** Puts a car, coin or time bonus onto the hero, the test's input for a meeting. */
    void meet(int id) {
        // Only the position is copied. The 50 ms tick gives the loop several steps to notice the
        // overlap before the item moves on.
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
        // The time text must carry a loaded font that differs from the start button's, so a
        // missing font asset fails here.
        assertTrue(font != null && font != ((TextView) main.findViewById(R.id.btn_start)).getTypeface());
        // Sizes are set in code from dp: a 32 dp hero width and 24 dp time text, both converted
        // through Main's DpToPx.
        assertEquals((int) main.DpToPx(32), main.hero.getLayoutParams().width);
        assertEquals(main.DpToPx(24), ((TextView) main.findViewById(R.id.txt_time)).getTextSize(), 0.01);
        assertTrue(main.mp.isPlaying());
        assertEquals(0.2f, volume(), 0);
    }

    @Test
    public void startPlacesTheRoundInThreeLanesAndFadesTheControls() {
        launch();
        click(R.id.btn_start);
        // Holding the brake keeps the hero from gaining speed, so no car reaches it during the
        // four seconds this test waits.
        main.findViewById(R.id.btn_break).setPressed(true);
        assertTrue(shown(R.id.game));
        assertFalse(shown(R.id.main));
        assertFalse(shown(R.id.result));
        assertEquals("20", text(R.id.txt_time));
        assertTrue(shown(R.id.btn_play));
        assertTrue(((ToggleButton) main.findViewById(R.id.btn_play)).isChecked());
        tick(50);
        int[][] lanes = {{R.id.car0, R.id.car1, R.id.car2}, {R.id.coin0, R.id.coin1, R.id.coin2}, {R.id.time0, R.id.time1, R.id.time2}};
        float centre = main.findViewById(R.id.all).getWidth() / 2f;
        assertEquals(centre, main.hero.getX() + main.hero.getWidth() / 2f, 0.5);
        for (int[] row : lanes) {
            for (int i = 0; i < 3; i++) {
                View v = main.findViewById(row[i]);
                // Lanes sit 52 dp apart around the centre: for i = 0 the item's middle is 52 dp
                // left of centre, for i = 1 it is at the centre, and for i = 2 it is 52 dp right.
                assertEquals(centre + (i - 1) * main.DpToPx(52), v.getX() + v.getWidth() / 2f, 0.01);
            }
        }
        // From Start, 50 + 2850 = 2900 ms shows 18 while the controls are still fully opaque.
        // After 1200 ms more, about 4.1 s in, the fade has reached alpha 0.
        tick(2850);
        assertEquals(1f, main.findViewById(R.id.controls).getAlpha(), 0);
        assertEquals("18", text(R.id.txt_time));
        tick(1200);
        assertEquals(0f, main.findViewById(R.id.controls).getAlpha(), 0);
    }

    @Test
    public void drivingSpeedsUpSteersAndBrakes() {
        launch();
        click(R.id.btn_start);
        float road = main.road0.getY();
        float x = main.hero.getX();
        tick(500);
        assertTrue(main.speed_y > 0);
        assertTrue(main.road0.getY() > road);
        // Steering and braking are held by setting the pressed state, which the loop reads on each
        // step; no touch events are sent.
        main.findViewById(R.id.btn_left).setPressed(true);
        tick(300);
        assertTrue(main.hero.getX() < x);
        // Steering left also tilts the hero to a negative rotation.
        assertTrue(main.hero.getRotation() < 0);
        main.findViewById(R.id.btn_left).setPressed(false);
        main.findViewById(R.id.btn_right).setPressed(true);
        tick(500);
        assertTrue(main.hero.getX() > x);
        float speed = main.speed_y;
        main.findViewById(R.id.btn_right).setPressed(false);
        main.findViewById(R.id.btn_break).setPressed(true);
        tick(100);
        assertTrue(main.speed_y < speed);
    }

    @Test
    public void theHeroStaysWithin75UnitsOfTheCentreAndTheRoadWraps() {
        launch();
        click(R.id.btn_start);
        // Integer division truncates the centre to whole pixels here, unlike the float centre in
        // the lane test.
        float centre = main.findViewById(R.id.all).getWidth() / 2;
        main.hero.setX(1000);
        tick(50);
        // The hero is clamped so that both edges stay within 75 dp of the centre. With its 32 dp
        // width, its x runs from centre − 75 dp to centre + 43 dp, and ±1000 is pulled back to
        // those ends.
        assertEquals(centre + main.DpToPx(75), main.hero.getX() + main.hero.getWidth(), 0.01);
        main.hero.setX(-1000);
        tick(50);
        assertEquals(centre - main.DpToPx(75), main.hero.getX(), 0.01);
        // road0 passes the bottom and goes on top of road2
        main.road0.setY(main.findViewById(R.id.all).getHeight() - 1);
        tick(50);
        assertEquals(main.road2.getY() - main.road0.getHeight(), main.road0.getY(), 0.01);
    }

    @Test
    public void aCoinAddsFiveAndATimeBonusAddsTenSeconds() {
        launch();
        click(R.id.btn_start);
        meet(R.id.coin1);
        assertFalse(shown(R.id.coin1));
        meet(R.id.time0);
        assertFalse(shown(R.id.time0));
        // The time bonus adds 10 to the countdown: 20 + 10 = 30, since only about 100 ms have
        // passed and the first second has not yet ticked off.
        assertEquals("30", text(R.id.txt_time));
        meet(R.id.car2);
        tick(3000);
        // Only the coin scores: 5 points. The crash with car2 ends the round, and the score
        // appears on the result screen three seconds later.
        assertEquals(main.getString(R.string.score) + " 5", text(R.id.txt_result));
    }

    @Test
    public void aCrashExplodesTheHeroAndStopsTheTimer() {
        launch();
        click(R.id.btn_start);
        // Waiting one second first puts the countdown at 19, so the later check shows it stopped.
        // Without the stop, 1050 + 2900 ms would have brought it to 17.
        tick(1000);
        meet(R.id.car1);
        assertFalse(shown(R.id.hero));
        assertFalse(shown(R.id.btn_play));
        assertEquals(main.getString(R.string.game_over), text(R.id.mess));
        ImageView explode = main.explode;
        // The explosion is centred on the hero's centre, to within 1 px on each axis.
        assertEquals(main.hero.getX() + main.hero.getWidth() / 2, explode.getX() + explode.getWidth() / 2, 1);
        assertEquals(main.hero.getY() + main.hero.getHeight() / 2, explode.getY() + explode.getHeight() / 2, 1);
        tick(2900);
        assertEquals("19", text(R.id.txt_time));
        assertFalse(shown(R.id.result));
        tick(100);
        // The result screen comes between 2950 and 3050 ms after the meeting began.
        assertTrue(shown(R.id.result));
        assertFalse(shown(R.id.game));
    }

    @Test
    public void timeRunsOutAndTheBestScoreIsNeverLowered() {
        launch();
        click(R.id.btn_start);
        meet(R.id.coin0);
        // Held brake: the hero stands still, so no car reaches it.
        main.findViewById(R.id.btn_break).setPressed(true);
        tick(20000);
        // 50 ms from the coin plus 20000 ms braking uses up all 20 seconds.
        assertEquals("0", text(R.id.txt_time));
        assertEquals(main.getString(R.string.time), text(R.id.mess));
        float y = main.coins.get(2).getY();
        // Speed is forced up after time has run out. The coin staying put shows that the loop no
        // longer moves items once a round is over.
        main.speed_y = 5;
        tick(2900);
        assertEquals(y, main.coins.get(2).getY(), 0);
        assertFalse(shown(R.id.result));
        tick(100);
        assertTrue(shown(R.id.result));
        // The coin's 5 points are stored as the best score and shown with the high score label.
        assertEquals(5, best());
        assertEquals(main.getString(R.string.high_score) + " 5", text(R.id.txt_high_result));
        // A lower round from the result screen leaves the best.
        click(R.id.btn_start2);
        assertTrue(shown(R.id.game));
        meet(R.id.car0);
        tick(3000);
        // A crash with no coin scores 0, which is lower than the stored 5, so both the stored and
        // the shown best stay at 5.
        assertEquals(main.getString(R.string.score) + " 0", text(R.id.txt_result));
        assertEquals(main.getString(R.string.high_score) + " 5", text(R.id.txt_high_result));
        assertEquals(5, best());
    }

    @Test
    public void pauseFreezesMovementAndTheTimer() {
        launch();
        click(R.id.btn_start);
        // Paused at 1.5 s, the countdown shows 19. Had it kept running through 1500 + 5000 + 1000
        // ms, it would read 13 at the end rather than 18.
        tick(1500);
        click(R.id.btn_play);
        float y = main.road0.getY();
        tick(5000);
        assertEquals("19", text(R.id.txt_time));
        assertEquals(y, main.road0.getY(), 0);
        click(R.id.btn_play);
        tick(1000);
        assertEquals("18", text(R.id.txt_time));
        assertTrue(main.road0.getY() != y);
    }

    @Test
    public void navigation() {
        launch();
        click(R.id.btn_start);
        tick(500);
        float y = main.road0.getY();
        // Back during a round returns to the menu and leaves the round stopped. After 25 s the
        // countdown is reset to 20, the road has not moved, the controls are opaque again, and no
        // best has been saved.
        back();
        assertTrue(shown(R.id.main));
        assertFalse(shown(R.id.game));
        tick(25000);
        assertTrue(shown(R.id.main));
        assertEquals("20", text(R.id.txt_time));
        assertEquals(y, main.road0.getY(), 0);
        assertEquals(1f, main.findViewById(R.id.controls).getAlpha(), 0);
        assertEquals(-1, best());

        click(R.id.btn_start);
        meet(R.id.car1);
        tick(3000);
        // Three ways lead from the result screen back to the menu: tapping the result view, the
        // home button, and Back.
        click(R.id.result);
        assertTrue(shown(R.id.main));
        click(R.id.btn_start);
        meet(R.id.car1);
        tick(3000);
        click(R.id.btn_home);
        assertTrue(shown(R.id.main));
        click(R.id.btn_start);
        meet(R.id.car1);
        tick(3000);
        back();
        assertTrue(shown(R.id.main));
        assertFalse(main.isFinishing());
        // A second Back on the menu finishes the activity, while the first only left the result
        // screen.
        back();
        assertTrue(main.isFinishing());

        // A fresh activity, because the previous one is finishing.
        launch();
        click(R.id.btn_exit);
        assertTrue(main.isFinishing());
    }

    void back() {
        // Both the down and the up event are sent, so handling on either event is exercised.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tick(0);
    }

    @Test
    public void theResultScreenSendsTheBestAndShowsAnInterstitialUnlessARoundIsOn() {
        launch();
        // Signed in first, so the round's result goes to the leaderboard.
        click(R.id.btn_sign);
        click(R.id.btn_start);
        meet(R.id.coin1);
        meet(R.id.car1);
        tick(4000);
        // The ad logs once: the round ended about 3 s in, and the ad was reported loaded 1 s after
        // its request, both within these 4 s.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        click(R.id.btn_start2);
        meet(R.id.car1);
        tick(3000);
        click(R.id.btn_start2);
        tick(1000);
        // The second result screen is left at once for a new round, so after a further second no
        // ad has been shown on top of the game.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // The leaderboard holds the first round's best: it comes back once the local one is cleared.
        setBest(0);
        click(R.id.btn_leaderboard);
        assertEquals(5, best());
    }

    @Test
    public void soundButtonMutesMusicAndEffectsAndIsKept() {
        launch();
        click(R.id.btn_sound);
        // The mute state is saved under "mute", and the button then offers the sound-on label.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("mute", false));
        assertEquals(main.getString(R.string.btn_sound), text(R.id.btn_sound));
        assertEquals(0f, volume(), 0);
        click(R.id.btn_start);
        meet(R.id.coin1);
        meet(R.id.car1);
        tick(3000);
        // While muted, neither the coin, the crash nor the start plays an effect.
        assertTrue(effects().isEmpty());

        launch();
        // A new launch restores the saved mute state, with the matching label and zero volume.
        assertEquals(main.getString(R.string.btn_sound), text(R.id.btn_sound));
        assertEquals(0f, volume(), 0);
        click(R.id.btn_sound);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("mute", true));
        assertEquals(main.getString(R.string.btn_mute), text(R.id.btn_sound));
        assertEquals(0.2f, volume(), 0);
        click(R.id.btn_start);
        // With sound back on, starting a round plays exactly one effect.
        assertEquals(1, effects().size());
    }

    @Test
    public void signButtonSignsInAndOut() {
        launch();
        click(R.id.btn_sign);
        assertTrue(main.getApiClient().isConnected());
        assertEquals(main.getString(R.string.btn_sign_out), text(R.id.btn_sign));
        click(R.id.btn_sign);
        assertFalse(main.getApiClient().isConnected());
        assertEquals(main.getString(R.string.btn_sign_in), text(R.id.btn_sign));
    }

    @Test
    public void leaderboardSignsInSubmitsAndTakesAHigherScore() {
        launch();
        setBest(100);
        // The leaderboard holds 500 while the local best is only 100.
        Games.Leaderboards.submitScore(main.getApiClient(), main.getString(R.string.leaderboard_id), 500);
        click(R.id.btn_leaderboard);
        assertTrue(main.getApiClient().isConnected());
        // The leaderboard screen opens for result with request code 9999, and the higher
        // leaderboard score of 500 replaces the local best.
        assertEquals(9999, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(500, best());
        // A new sign-in, as the sign-in helper reports it, does not open the leaderboard again.
        main.onSignInSucceeded();
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        // A higher local best stays and goes to the leaderboard: signed out and cleared, it comes back.
        setBest(900);
        click(R.id.btn_leaderboard);
        assertEquals(900, best());
        click(R.id.btn_sign);
        setBest(0);
        click(R.id.btn_leaderboard);
        assertTrue(main.getApiClient().isConnected());
        assertEquals(900, best());
    }

    @Test
    public void bannerIsAddedOnlyWithANetwork() {
        launch();
        ViewGroup admob = main.findViewById(R.id.admob);
        // With a network, exactly one banner view is added to the admob container.
        assertEquals(1, admob.getChildCount());
        assertTrue(admob.getChildAt(0) instanceof AdView);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, no banner view is added to the container.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.admob)).getChildCount());
    }

    @Test
    public void backgroundSilencesAndDestroyReleases() {
        launch();
        click(R.id.btn_start);
        int played = effects().size();
        controller.pause();
        // Going to the background silences the music.
        assertEquals(0f, volume(), 0);
        meet(R.id.coin1);
        // The game still counts the coin while paused (score 5), but no effect sound is played.
        assertEquals(5, main.score);
        assertEquals(played, effects().size());
        controller.resume();
        assertEquals(0.2f, volume(), 0);
        controller.pause().stop().destroy();
        float y = main.road0.getY();
        tick(2000);
        // After destroy the loop no longer moves the road, and the music player has been released
        // (END state).
        assertEquals(y, main.road0.getY(), 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
    }

    @Test
    public void immersiveFlagsOnFocusAndSystemUiChange() {
        launch();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = main.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        // Only the three immersive bits are compared, so any other visibility flags the decor sets
        // do not matter.
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
        // The bars come back: the system UI change hides them again.
        decor.setSystemUiVisibility(0);
        // Clearing the flags fires Main's system UI listener, which sets them again on a later
        // looper step.
        tick(50);
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
    }
}

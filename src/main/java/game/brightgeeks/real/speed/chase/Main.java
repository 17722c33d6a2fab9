/*
 * Runs a top-down driving game in one activity. A menu section, a play section and a result
 * section share one layout, and show_section switches between them. START places the hero, three
 * cars, three time pickups and three coins, then starts two handler loops. MOVE runs every 10 ms:
 * it scrolls the road and objects, steers and brakes from the buttons' pressed state, and tests
 * collisions. TIMER counts the seconds down once a second. A crash, or the timer reaching zero,
 * posts STOP three seconds later; STOP ends the loops, keeps the best score in shared preferences,
 * submits it to a Play Games leaderboard when connected and requests an interstitial ad.
 */
package game.brightgeeks.real.speed.chase;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in handling comes from BaseGameActivity; onSignInSucceeded and onSignInFailed below are its
 * callbacks, and both the sign button and the leaderboard button start sign-in through it.
 */
public class Main extends BaseGameActivity {

    /**
     * The three road tiles are stacked vertically and recycled by MOVE. explode shows the crash
     * animation and is parked far off screen between crashes.
     */
    ImageView road0, road1, road2, hero, explode;
    ObjectAnimator anim_controls;
    AnimationDrawable anim_explode;
    AdView adMob_smart;
    InterstitialAd adMob_interstitial;
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    MediaPlayer mp;
    SoundPool sndpool;
    /**
     * t is the seconds left, starting at 20 in START, and score grows only by 5 per coin.
     * screen_width and screen_height are read from the root view in START, so they stay 0 until
     * the first game starts.
     */
    int snd_coin, snd_time, snd_result, snd_game_over, snd_go, snd_explode, snd_time_up, score, t, screen_width, screen_height;
    /**
     * Per-tick velocities in pixels. speed_y is the hero's forward speed, applied to the road and
     * objects as downward scroll; speed_x is the sideways drift.
     */
    float speed_x, speed_y;
    /**
     * game_paused makes MOVE and TIMER skip their work without cancelling them. show_leaderboard
     * marks that the pending sign-in came from the leaderboard button.
     */
    boolean game_paused, show_leaderboard;

    /**
     * MOVE, TIMER and STOP are all posted on this one handler, and removeCallbacks on it is how
     * the loops are ended.
     */
    final Handler h = new Handler();
    /**
     * cars, times, coins and cars_speed are parallel by index 0 to 2 and filled in onCreate; MOVE
     * and START loop over exactly three entries.
     */
    final List<ImageView> cars = new ArrayList<ImageView>();
    final List<ImageView> times = new ArrayList<ImageView>();
    final List<ImageView> coins = new ArrayList<ImageView>();
    /**
     * Each car's own upward speed in pixels per tick, subtracted from the scroll in MOVE;
     * random_car keeps the three values distinct.
     */
    final List<Float> cars_speed = new ArrayList<Float>();
    /**
     * Cleared in onPause and set in onResume; each sound effect checks it together with the mute
     * preference, so no effect plays while the activity is in the background.
     */
    boolean isForeground = true;
    /**
     * Which section is visible, as kept by show_section; onBackPressed and the interstitial's load
     * callback branch on it.
     */
    int current_section = R.id.main;
    //CONSTANTS
    final float max_speed = 8;
    /**
     * max_speed above caps forward speed at DpToPx(8) px per tick, about 28.4 px on a 1920 px long
     * side. max_turn scales the steering limit, and max_rotation turns drift into degrees of tilt.
     */
    final float max_turn = 1;
    final float max_rotation = 3;
    /**
     * Seconds added to t for each time pickup collected.
     */
    final int added_time = 10;
    /**
     * When false, add_admob_smart and add_admob_interstitial skip creating the ad.
     */
    final boolean show_admob_smart = true;
    final boolean show_admob_interstitial = true;

    //MOVE =========================================================================================================
    Runnable MOVE = new Runnable() {
        @Override
        public void run() {
            // MOVE reposts itself every 10 ms whatever the pause state, so the loop stays alive
            // while paused and resumes work on the first tick after game_paused clears.
            if (!game_paused) {


                //hero collision ======================================================
                // The hero box is inset 5 dp per side, cars 1 dp and pickups 3 dp, so sprites must
                // overlap slightly before contact counts.
                float x1 = hero.getX() + DpToPx(5);
                float y1 = hero.getY() + DpToPx(5);
                float x2 = hero.getX() + hero.getWidth() - DpToPx(5);
                float y2 = hero.getY() + hero.getHeight() - DpToPx(5);
                RectF hero_rect = new RectF(x1, y1, x2, y2);


                //move things =========================================================
                for (int i = 0; i < 3; i++) {
                    //move cars ===========================================================
                    cars.get(i).setY(cars.get(i).getY() + speed_y - cars_speed.get(i));
                    //move times ==========================================================
                    times.get(i).setY(times.get(i).getY() + speed_y);
                    //move coins ==========================================================
                    coins.get(i).setY(coins.get(i).getY() + speed_y);
                    //change coin location ================================================
                    if (coins.get(i).getY() > screen_height + DpToPx(50)) random_coin(i);
                    //change time location ================================================
                    if (times.get(i).getY() > screen_height + DpToPx(50)) random_time(i);
                    //change car location =================================================
                    if (cars.get(i).getY() > screen_height + DpToPx(100) || cars.get(i).getY() < -screen_height * 1.5) {
                        // Each tick a car moves down by speed_y minus its own speed: at 28.4 px
                        // scroll and car speed 5 it falls 23.4 px, and with the hero stopped it
                        // rises 5 px. It respawns 100 units below the screen, or above -1.5 screen
                        // heights once it has driven away upward from a slower hero.
                        random_car(i);
                    }

                    // Collisions are tested only while the hero is shown. After a crash the
                    // objects keep scrolling until STOP ends MOVE.
                    if (hero.getVisibility() == View.VISIBLE) {
                        //car collision ===================================================
                        if (cars.get(i).getVisibility() == View.VISIBLE) {
                            x1 = cars.get(i).getX() + DpToPx(1);
                            y1 = cars.get(i).getY() + DpToPx(1);
                            x2 = cars.get(i).getX() + cars.get(i).getWidth() - DpToPx(1);
                            y2 = cars.get(i).getY() + cars.get(i).getHeight() - DpToPx(1);
                            RectF car_rect = new RectF(x1, y1, x2, y2);
                            // A crash hides the hero, which also sends the braking branch below
                            // into decay, so the road coasts to a stop during the 3 s wait.
                            if (hero_rect.intersect(car_rect)) {
                                //crash
                                hero.setVisibility(View.GONE);
                                findViewById(R.id.btn_play).setVisibility(View.GONE);
                                // Centres the explosion on the hero. With the 150-unit explosion
                                // and the 32 by 55 unit hero sized in SCALE, it is shifted 59
                                // units left and 47 units up.
                                explode.setX(hero.getX() - (explode.getWidth() - hero.getWidth()) / 2);
                                explode.setY(hero.getY() - (explode.getHeight() - hero.getHeight()) / 2);
                                // Stopping before starting restarts the explosion from its first
                                // frame on each crash.
                                anim_explode.stop();
                                anim_explode.start();
                                if (!sp.getBoolean("mute", false) && isForeground) {
                                    sndpool.play(snd_explode, 1f, 1f, 0, 0, 1f);
                                    sndpool.play(snd_game_over, 1f, 1f, 0, 0, 1f);
                                }
                                ((TextView) findViewById(R.id.mess)).setText(R.string.game_over);
                                findViewById(R.id.mess).setVisibility(View.VISIBLE);
                                h.removeCallbacks(TIMER);
                                // Only TIMER is cancelled here, so the clock stops but MOVE keeps
                                // animating the scene until STOP removes it.
                                h.postDelayed(STOP, 3000); //WAIT
                                // Leaves the object loop for this tick; the hero is already
                                // hidden, so later items in the same tick are neither moved nor
                                // collected.
                                break;
                            }
                        }
                        //time collision ==================================================
                        if (times.get(i).getVisibility() == View.VISIBLE) {
                            x1 = times.get(i).getX() + DpToPx(3);
                            y1 = times.get(i).getY() + DpToPx(3);
                            x2 = times.get(i).getX() + times.get(i).getWidth() - DpToPx(3);
                            y2 = times.get(i).getY() + times.get(i).getHeight() - DpToPx(3);
                            RectF time_rect = new RectF(x1, y1, x2, y2);
                            if (hero_rect.intersect(time_rect)) {
                                //pick up time
                                times.get(i).setVisibility(View.GONE);
                                // Each time pickup adds added_time seconds, with no upper limit on
                                // t. The hidden pickup keeps scrolling until random_time respawns
                                // it below the screen.
                                t = t + added_time;
                                ((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
                                if (!sp.getBoolean("mute", false) && isForeground)
                                    sndpool.play(snd_time, 0.5f, 0.5f, 0, 0, 1f);
                            }
                        }
                        //coin collision ==================================================
                        if (coins.get(i).getVisibility() == View.VISIBLE) {
                            x1 = coins.get(i).getX() + DpToPx(3);
                            y1 = coins.get(i).getY() + DpToPx(3);
                            x2 = coins.get(i).getX() + coins.get(i).getWidth() - DpToPx(3);
                            y2 = coins.get(i).getY() + coins.get(i).getHeight() - DpToPx(3);
                            RectF coin_rect = new RectF(x1, y1, x2, y2);
                            if (hero_rect.intersect(coin_rect)) {
                                //pick up coin
                                coins.get(i).setVisibility(View.GONE);
                                // Each coin is worth 5 points and stays hidden until random_coin
                                // brings it back after it scrolls past the bottom.
                                score = score + 5;
                                if (!sp.getBoolean("mute", false) && isForeground)
                                    sndpool.play(snd_coin, 0.3f, 0.3f, 0, 0, 1f);
                            }
                        }
                    }
                }

                //Move hero ===========================================================
                //turn left
                if (findViewById(R.id.btn_left).isPressed()) {
                    // Steering changes speed_x by DpToPx(0.5) per tick, bounded by a limit that
                    // grows with forward speed. At full speed on a 1920 px long side the limit is
                    // 3.556 * 28.44 / 8 ≈ 12.6 px per tick, reached in about 7 ticks; at speed_y 0
                    // the limit is 0, so the car cannot drift while stopped.
                    speed_x = Math.max(speed_x - DpToPx(0.5f), -max_turn * DpToPx(1) * (speed_y / max_speed));
                }
                //turn righ
                else if (findViewById(R.id.btn_right).isPressed()) {
                    speed_x = Math.min(speed_x + DpToPx(0.5f), max_turn * DpToPx(1) * (speed_y / max_speed));
                }
                //straight
                else {
                    // With neither arrow held, the drift loses 30% per tick until the snap below
                    // sets it to 0.
                    if (speed_x != 0) speed_x = (float) (speed_x * 0.7);
                }
                //slow down or accellarate
                if (findViewById(R.id.btn_break).isPressed() || hero.getVisibility() == View.GONE) {
                    // Braking, or a hidden hero, loses 5% of speed per tick. Otherwise speed grows
                    // by 0.2 px per tick, so going from rest to 28.4 px takes about 142 ticks.
                    speed_y = (float) (speed_y * 0.95);
                }
                else
                    speed_y = (float) Math.min(speed_y + 0.2, DpToPx(max_speed));
                //moving hero
                hero.setX(hero.getX() + speed_x);
                //bounce from side
                if (hero.getX() < screen_width / 2 - DpToPx(75)) {
                    // The hero is kept in a 150-unit band centred on the screen, which covers the
                    // lanes at the centre and at ±52 units. Touching either edge clamps the
                    // position and halves the drift.
                    hero.setX(screen_width / 2 - DpToPx(75));
                    speed_x = (float) (speed_x * 0.5);
                }
                if (hero.getX() > screen_width / 2 - hero.getWidth() + DpToPx(75)) {
                    hero.setX(screen_width / 2 - hero.getWidth() + DpToPx(75));
                    speed_x = (float) (speed_x * 0.5);
                }

                //corrections =========================================================
                // Tiny speeds are snapped to 0 so the decays end exactly. The tilt set below is
                // speed_x*3/DpToPx(1) degrees, so at the steering limit it is 3*DpToPx(1), about
                // 10.7° on a 1920 px long side.
                if (Math.abs(speed_y) < 0.1) speed_y = 0;
                if (Math.abs(speed_x) < 0.1) speed_x = 0;

                //rotate hero
                hero.setRotation(speed_x * max_rotation / DpToPx(1));

                //move road ===========================================================
                road0.setY(road0.getY() + speed_y);
                road1.setY(road1.getY() + speed_y);
                road2.setY(road2.getY() + speed_y);
                // Tiles are recycled in a ring: a tile that drops below the screen goes directly
                // above the one now on top (0 above 2, 1 above 0, 2 above 1). Two 340-unit tiles
                // span 680 units, more than the 540-unit long side, so the screen stays covered.
                if (road0.getY() > screen_height) road0.setY(road2.getY() - road0.getHeight());
                if (road1.getY() > screen_height) road1.setY(road0.getY() - road1.getHeight());
                if (road2.getY() > screen_height) road2.setY(road1.getY() - road2.getHeight());

            }
            h.postDelayed(MOVE, 10);
        }
    };
    //TIMER ========================================================================================================
    Runnable TIMER = new Runnable() {
        @Override
        public void run() {
            // TIMER runs once a second; while paused it keeps reposting without counting down.
            if (!game_paused) {
                t--;
                ((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
                // Running out of time stops both loops at once, unlike a crash, so the scene
                // freezes while the message shows for 3 s before STOP.
                if (t == 0) {
                    h.removeCallbacks(TIMER);
                    h.removeCallbacks(MOVE);
                    findViewById(R.id.btn_play).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.mess)).setText(R.string.time);
                    findViewById(R.id.mess).setVisibility(View.VISIBLE);
                    if (!sp.getBoolean("mute", false) && isForeground)
                        sndpool.play(snd_time_up, 1f, 1f, 0, 0, 1f);
                    h.postDelayed(STOP, 3000); //WAIT
                    // Returning skips the repost below, which ends the countdown.
                    return;
                }
            }
            h.postDelayed(TIMER, 1000);
        }
    };
    //STOP ========================================================================================================
    Runnable STOP = new Runnable() {
        @Override
        public void run() {
            // Shows the results and clears any remaining MOVE, TIMER or STOP posts, including the
            // MOVE still running after a crash, and stops the pending fade of the controls.
            show_section(R.id.result);
            h.removeCallbacks(MOVE);
            h.removeCallbacks(STOP);
            h.removeCallbacks(TIMER);
            anim_controls.cancel();
            //Save result
            if (score > sp.getInt("score", 0)) {
                ed.putInt("score", score);
                ed.commit();
            }
            ((TextView) findViewById(R.id.txt_result)).setText(getString(R.string.score) + " " + score);
            ((TextView) findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score) + " " + sp.getInt("score", 0));
            //Update leadeboard
            if (getApiClient().isConnected()) Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), sp.getInt("score", 0));

            if (!sp.getBoolean("mute", false) && isForeground) sndpool.play(snd_result, 1f, 1f, 0, 0, 1f);
            // A new interstitial is requested after each game; add_admob_interstitial shows it
            // once loaded, and only outside the play section.
            add_admob_interstitial();
        }
    };


    //ON CREATE=====================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //shared preferences
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is kept for the activity's lifetime, and each change made through it is
        // written with commit().
        ed = sp.edit();

        add_admob_smart();

        hero = (ImageView) findViewById(R.id.hero);
        road0 = (ImageView) findViewById(R.id.road0);
        road1 = (ImageView) findViewById(R.id.road1);
        road2 = (ImageView) findViewById(R.id.road2);
        explode = (ImageView) findViewById(R.id.explode);

        //bg sound
        mp = new MediaPlayer();
        // Background music starts silent and loops for the whole activity; mute and pause only
        // change its volume, which is set just below to 0.2 unless muted. Any failure here is
        // swallowed.
        try {
            AssetFileDescriptor descriptor = getAssets().openFd("snd_bg.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(true);
            mp.setVolume(0, 0);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
        }

        // While muted, the button shows btn_sound, the same label onClick sets when muting.
        if (sp.getBoolean("mute", false))
            ((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
        else mp.setVolume(0.2f, 0.2f);

        // At most three effects play at once. Each asset descriptor is closed right after its load
        // call. An IOException from any openFd skips the loads after it and leaves those sound ids
        // at 0.
        sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        try {
            AssetFileDescriptor descriptor;
            snd_result = sndpool.load(descriptor = getAssets().openFd("snd_result.mp3"), 1);
            descriptor.close();
            snd_explode = sndpool.load(descriptor = getAssets().openFd("snd_explode.mp3"), 1);
            descriptor.close();
            snd_coin = sndpool.load(descriptor = getAssets().openFd("snd_coin.mp3"), 1);
            descriptor.close();
            snd_time = sndpool.load(descriptor = getAssets().openFd("snd_time.mp3"), 1);
            descriptor.close();
            snd_time_up = sndpool.load(descriptor = getAssets().openFd("snd_time_up.mp3"), 1);
            descriptor.close();
            snd_game_over = sndpool.load(descriptor = getAssets().openFd("snd_game_over.mp3"), 1);
            descriptor.close();
            snd_go = sndpool.load(descriptor = getAssets().openFd("snd_go.mp3"), 1);
            descriptor.close();
        } catch (IOException ex) {
        }

        //hide navigation bar
        findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Hides the bars again whenever the system shows them, so the game returns to full
                // screen after a swipe.
                hide_navigation_bar();
            }
        });


        // The order of these adds fixes which view each index in MOVE and the random_ helpers
        // refers to.
        cars.add((ImageView) findViewById(R.id.car0));
        cars.add((ImageView) findViewById(R.id.car1));
        cars.add((ImageView) findViewById(R.id.car2));
        // All starting speeds are 0, so the first random_car draws, which are always 3 to 7, never
        // clash with them.
        cars_speed.add(0f);
        cars_speed.add(0f);
        cars_speed.add(0f);
        times.add((ImageView) findViewById(R.id.time0));
        times.add((ImageView) findViewById(R.id.time1));
        times.add((ImageView) findViewById(R.id.time2));
        coins.add((ImageView) findViewById(R.id.coin0));
        coins.add((ImageView) findViewById(R.id.coin1));
        coins.add((ImageView) findViewById(R.id.coin2));

        // The explosion animation starts once here; each crash later stops and restarts it.
        anim_explode = (AnimationDrawable) getResources().getDrawable(R.drawable.explode);
        explode.setImageDrawable(anim_explode);
        anim_explode.start();

        Typeface font = Typeface.createFromAsset(getAssets(), "CooperBlack.otf");
        ((TextView) findViewById(R.id.txt_result)).setTypeface(font);
        ((TextView) findViewById(R.id.txt_high_result)).setTypeface(font);
        ((TextView) findViewById(R.id.txt_time)).setTypeface(font);
        ((TextView) findViewById(R.id.mess)).setTypeface(font);

        // SCALE replaces the layout sizes of the listed views with DpToPx values.
        SCALE();
    }

    //SCALE ON DEVICES============================================================================================
    void SCALE() {
        // Each size here is DpToPx of a unit count cast to int, so pixel sizes truncate: 50 units
        // on a 1920 px long side give 177 px.
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) findViewById(R.id.btn_play).getLayoutParams();
        l.width = (int) DpToPx(50);
        l.height = (int) DpToPx(50);
        l.setMargins(0, (int) DpToPx(7), (int) DpToPx(7), 0);
        findViewById(R.id.btn_play).setLayoutParams(l);

        // Road backdrop and tiles are 498 by 340 units; MOVE's ring recycling reads the tile
        // heights back from these views.
        findViewById(R.id.road_back).getLayoutParams().width = (int) DpToPx(498);
        road0.getLayoutParams().width = (int) DpToPx(498);
        road0.getLayoutParams().height = (int) DpToPx(340);
        road1.getLayoutParams().width = (int) DpToPx(498);
        road1.getLayoutParams().height = (int) DpToPx(340);
        road2.getLayoutParams().width = (int) DpToPx(498);
        road2.getLayoutParams().height = (int) DpToPx(340);

        // Hero and cars share a 32-unit width. The collision insets in MOVE shrink these boxes by
        // 5 and 1 units per side.
        findViewById(R.id.hero).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.hero).getLayoutParams().height = (int) DpToPx(55);
        findViewById(R.id.car0).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.car0).getLayoutParams().height = (int) DpToPx(70);
        findViewById(R.id.car1).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.car1).getLayoutParams().height = (int) DpToPx(70);
        findViewById(R.id.car2).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.car2).getLayoutParams().height = (int) DpToPx(70);
        findViewById(R.id.explode).getLayoutParams().width = (int) DpToPx(150);
        findViewById(R.id.explode).getLayoutParams().height = (int) DpToPx(150);
        findViewById(R.id.coin0).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.coin0).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.coin1).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.coin1).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.coin2).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.coin2).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.time0).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.time0).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.time1).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.time1).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.time2).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.time2).getLayoutParams().height = (int) DpToPx(24);

        findViewById(R.id.arrow_left).getLayoutParams().width = (int) DpToPx(80);
        findViewById(R.id.arrow_left).getLayoutParams().height = (int) DpToPx(80);
        findViewById(R.id.arrow_right).getLayoutParams().width = (int) DpToPx(80);
        findViewById(R.id.arrow_right).getLayoutParams().height = (int) DpToPx(80);
        findViewById(R.id.arrow_break).getLayoutParams().width = (int) DpToPx(80);
        findViewById(R.id.arrow_break).getLayoutParams().height = (int) DpToPx(80);

        ((TextView) findViewById(R.id.txt_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(24));
        FrameLayout.LayoutParams l1 = (FrameLayout.LayoutParams) findViewById(R.id.txt_time).getLayoutParams();
        l1.setMargins(((int) DpToPx(7)), 0, 0, 0);
        findViewById(R.id.txt_time).setLayoutParams(l1);
        ((TextView) findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(30));
        ((TextView) findViewById(R.id.btn_sign)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28));
        ((TextView) findViewById(R.id.btn_leaderboard)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28));
        ((TextView) findViewById(R.id.btn_sound)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(18));
        ((TextView) findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(26));
        ((TextView) findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(18));
        ((TextView) findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28));
        ((TextView) findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28));
        ((TextView) findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(40));
        ((TextView) findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(20));
    }

    //START GAME====================================================================================================
    void START() {


        // MOVE.run() at the end starts the loop directly, so MOVE must not already be posted when
        // START runs; STOP and onBackPressed remove it before the menu or results are shown.
        show_section(R.id.game);
        // The game section was gone until now, so it is laid out here before its sizes are read.
        View all = findViewById(R.id.all);
        all.measure(View.MeasureSpec.makeMeasureSpec(all.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(all.getHeight(), View.MeasureSpec.EXACTLY));
        all.layout(all.getLeft(), all.getTop(), all.getRight(), all.getBottom());
        // The play button doubles as the pause toggle: checked means running, as onClick reads it.
        findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
        ((ToggleButton) findViewById(R.id.btn_play)).setChecked(true);

        // Fresh game state: zero score and speeds, 20 seconds on the clock, unpaused.
        score = 0;
        speed_x = 0;
        speed_y = 0;
        t = 20;
        game_paused = false;
        findViewById(R.id.controls).setAlpha(1);
        ((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));

        hero.setVisibility(View.VISIBLE);
        // Parks the explosion 1000 units off screen until the next crash moves it onto the hero.
        explode.setX(-DpToPx(1000));
        explode.setY(-DpToPx(1000));


        findViewById(R.id.mess).setVisibility(View.GONE);
        // Read after the forced layout above; the random_ helpers use these values for spawn
        // heights.
        screen_width = findViewById(R.id.all).getWidth();
        screen_height = findViewById(R.id.all).getHeight();

        // Each index keeps a fixed lane: centre offset by -52, 0 or +52 units. With 32-unit cars
        // this leaves 20 units between neighbouring cars, and the random_ helpers change only Y.
        findViewById(R.id.coin0).setX(screen_width * 0.5f - findViewById(R.id.coin0).getWidth() * 0.5f - DpToPx(52));
        findViewById(R.id.coin1).setX(screen_width * 0.5f - findViewById(R.id.coin1).getWidth() * 0.5f);
        findViewById(R.id.coin2).setX(screen_width * 0.5f - findViewById(R.id.coin2).getWidth() * 0.5f + DpToPx(52));

        findViewById(R.id.time0).setX(screen_width * 0.5f - findViewById(R.id.time0).getWidth() * 0.5f - DpToPx(52));
        findViewById(R.id.time1).setX(screen_width * 0.5f - findViewById(R.id.time1).getWidth() * 0.5f);
        findViewById(R.id.time2).setX(screen_width * 0.5f - findViewById(R.id.time2).getWidth() * 0.5f + DpToPx(52));

        findViewById(R.id.car0).setX(screen_width * 0.5f - findViewById(R.id.car0).getWidth() * 0.5f - DpToPx(52));
        findViewById(R.id.car1).setX(screen_width * 0.5f - findViewById(R.id.car1).getWidth() * 0.5f);
        findViewById(R.id.car2).setX(screen_width * 0.5f - findViewById(R.id.car2).getWidth() * 0.5f + DpToPx(52));

        // Tiles start stacked upward from the bottom edge, road0 lowest, then road1 and road2, the
        // order MOVE's ring expects.
        road0.setY(screen_height - road0.getHeight());
        road1.setY(road0.getY() - road1.getHeight());
        road2.setY(road1.getY() - road2.getHeight());
        hero.setX((screen_width - hero.getWidth()) / 2);
        // The hero sits 160 units above the bottom and is never moved vertically; forward motion
        // shows only as everything else scrolling.
        hero.setY(screen_height - DpToPx(160));
        hero.setRotation(0);

        // After 3 s the controls fade to transparent over 1 s. Only alpha changes, so they can
        // still be pressed.
        anim_controls = ObjectAnimator.ofFloat(findViewById(R.id.controls), "alpha", 0f);
        anim_controls.setStartDelay(3000);
        anim_controls.setDuration(1000);
        anim_controls.start();

        // Fresh spawns off screen: cars 0.5 to 1.5 screen heights above the top, time pickups 6 to
        // 11 above, coins up to one above.
        for (int i = 0; i < 3; i++) {
            random_car(i);
            random_time(i);
            random_coin(i);
        }

        if (!sp.getBoolean("mute", false) && isForeground)
            sndpool.play(snd_go, 0.5f, 0.5f, 0, 0, 1f);
        // TIMER's first tick comes one second later; MOVE runs now and reposts itself from then
        // on.
        h.postDelayed(TIMER, 1000);
        MOVE.run();
    }

    //RANDOM CAR ===================================================================================================
    void random_car(int i) {
        //set car image
        cars.get(i).setImageResource(getResources().getIdentifier("car" + (int) Math.round(Math.random() * 5), "drawable", getPackageName()));
        // The drawable index is round(random*5), giving car0 to car5, with the two ends half as
        // likely as the middle four. The car is placed between 0.5 and 1.5 screen heights above
        // the top.
        cars.get(i).setY((float) (-screen_height / 2 - (Math.random() * screen_height)));
        cars.get(i).setEnabled(true);
        //set car speed, different from the other cars
        Float random = null;
        // Draws again until the value matches none of the three stored speeds, the slot's old one
        // included. max_speed / 2.5 + random * 4 spans 3.2 to 7.2, so rounding yields 3 to 7, and
        // five choices against at most three taken ones end the loop.
        while (random == null || cars_speed.indexOf(random) != -1) {
            float a = 0.5f;
            random = (float) Math.round(max_speed / 2.5f + (Math.random() * max_speed * a));
        }
        cars_speed.set(i, random);
    }

    //RANDOM TIME ==================================================================================================
    void random_time(int i) {
        float a = 5;
        // With a = 5, a time pickup reappears between 6 and 11 screen heights above the top, far
        // rarer than coins.
        times.get(i).setY((float) (-screen_height * (a + 1) - (Math.random() * screen_height * a)));
        times.get(i).setVisibility(View.VISIBLE);
    }

    //RANDOM COIN ==================================================================================================
    void random_coin(int i) {
        float a = 1;
        // Coins respawn up to one screen height above the top and are made visible again even if
        // they were collected.
        coins.get(i).setY((float) (-Math.random() * screen_height * a));
        coins.get(i).setVisibility(View.VISIBLE);
    }

    //ON CLICK ====================================================================================================
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Unchecking pauses; MOVE and TIMER keep posting but skip their work.
                if (((ToggleButton) v).isChecked()) game_paused = false;
                else game_paused = true;
                break;
            case R.id.btn_sign:
                // When connected, the button signs out and calls onSignInFailed to restore the
                // sign-in label; otherwise it starts an interactive sign-in.
                if (getApiClient().isConnected()) {
                    signOut();
                    onSignInFailed();
                } else beginUserInitiatedSignIn();
                break;
            case R.id.btn_leaderboard:
                // The flag makes onSignInSucceeded submit the stored best and open the
                // leaderboard, either at once when already connected or after the sign-in started
                // here.
                show_leaderboard = true;
                if (getApiClient().isConnected()) onSignInSucceeded();
                else beginUserInitiatedSignIn();
                break;
            case R.id.btn_sound:
                // Toggles the stored mute flag; music is silenced by volume only, so playback
                // continues.
                if (sp.getBoolean("mute", false)) {
                    ed.putBoolean("mute", false);
                    mp.setVolume(0.2f,0.2f);
                    ((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_mute));
                } else {
                    ed.putBoolean("mute", true);
                    mp.setVolume(0,0);
                    ((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
                }
                ed.commit();
                break;
            case R.id.btn_start:
            case R.id.btn_start2:
                START();
                break;
            // Tapping the result section, like the home button, returns to the menu.
            case R.id.result:
                show_section(R.id.main);
                break;
            case R.id.btn_home:
                show_section(R.id.main);
                break;
            case R.id.btn_exit:
                finish();
                break;
        }
    }

    //ON BACK=======================================================================================================
    @Override
    public void onBackPressed() {
        // In play, back returns to the menu and cancels the loops and the fade; from the result
        // section it also returns to the menu.
        switch (current_section) {
            case R.id.main:
                super.onBackPressed();
                break;
            case R.id.game:
                show_section(R.id.main);
                h.removeCallbacks(MOVE);
                h.removeCallbacks(STOP);
                h.removeCallbacks(TIMER);
                anim_controls.cancel();
                break;
            case R.id.result:
                show_section(R.id.main);
                break;
        }
    }

    //SHOW SECTION==================================================================================================
    void show_section(int section) {
        // Hides all three sections before showing the requested one, so for these three ids
        // exactly one is visible.
        this.current_section = section;
        findViewById(R.id.main).setVisibility(View.GONE);
        findViewById(R.id.game).setVisibility(View.GONE);
        findViewById(R.id.result).setVisibility(View.GONE);
        findViewById(current_section).setVisibility(View.VISIBLE);
    }

    //ON DESTROY====================================================================================================
    @Override
    protected void onDestroy() {
        // Loops are removed before the players are released, since MOVE, TIMER and STOP play
        // sounds through sndpool.
        h.removeCallbacks(MOVE);
        h.removeCallbacks(STOP);
        h.removeCallbacks(TIMER);
        mp.release();
        sndpool.release();
        if (adMob_smart != null) adMob_smart.destroy();
        super.onDestroy();
    }

    //ON PAUSE******************************************************************************************************
    @Override
    protected void onPause() {
        // Music is silenced but not paused; onResume restores its volume unless muted.
        isForeground = false;
		mp.setVolume(0,0);
        super.onPause();
    }

    //ON RESUME*****************************************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        if (!sp.getBoolean("mute",false) && isForeground) mp.setVolume(0.2f, 0.2f);
    }

    //DPTOPX========================================================================================================
    float DpToPx(float dp) {
        // Not a density conversion: one unit is 1/540 of the longer screen side, so layouts scale
        // with screen size. On 1920 x 1080, DpToPx(1) is 3.556 px and DpToPx(50) is 177.8 px.
        return Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * dp / 540f;
    }

    //HIDE NAVIGATION BAR ==========================================================================================
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void hide_navigation_bar() {
        // Sticky immersive mode needs API 19, so older systems keep only the fullscreen window
        // flag set in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    //ON WINDOW FOCUS CHANGED=====================================================================================
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again whenever the window regains focus.
        if (hasFocus) hide_navigation_bar();
    }

    //SIGN IN ====================================================================================================
    @Override
    public void onSignInSucceeded() {
        ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));
        // The local best is submitted before the leaderboard opens, so it can appear in the list.
        if (show_leaderboard) {
            //submit highest score
            Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), sp.getInt("score", 0));
            //show leaderboard
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.leaderboard_id)), 9999);

        }
        //get highest score from leaderboard
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard_id), 2, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(final Leaderboards.LoadPlayerScoreResult scoreResult) {
                // Runs asynchronously after this method returns; a leaderboard score higher than
                // the stored best replaces it, raising the high score shown on the result screen.
                if (scoreResult != null) {
                    if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK){
                        if (scoreResult.getScore() != null) {
                            if ((int)scoreResult.getScore().getRawScore() > sp.getInt("score",0)) {
                                ed.putInt("score",(int)scoreResult.getScore().getRawScore());
                                ed.commit();
                            }
                        }
                    }
                }
            }
        });

    // Cleared after each success, so a later sign-in from the sign button does not open the
    // leaderboard.
    show_leaderboard = false;
    }

    //SIGN IN FAILED ============================================================================================
    @Override
    public void onSignInFailed() {
        ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
        // A failed or cancelled sign-in drops any pending leaderboard request.
        show_leaderboard = false;
    }

    //ADD ADMOB SMART BANNER ==========================================================
    void add_admob_smart() {
        //check network connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an active network is checked. Without one, no banner view is created for the whole
        // activity, which onDestroy's null check allows for.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {

            //show admob smart banner
            if (show_admob_smart) {
                adMob_smart = new AdView(this);
                adMob_smart.setAdUnitId(getString(R.string.adMob_smart));
                adMob_smart.setAdSize(AdSize.SMART_BANNER);
                ((ViewGroup) findViewById(R.id.admob)).addView(adMob_smart);
                adMob_smart.loadAd(new AdRequest.Builder().build());
            }

        }
    }

    //ADD ADMOB INTERSTITIAL =============================================================
    void add_admob_interstitial() {
        //check network connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {

            //show admob interstitial
            if (show_admob_interstitial) {
                // Each call builds a new interstitial whose listener shows it as soon as it loads,
                // but not if a new game has started meanwhile.
                adMob_interstitial = new InterstitialAd(this);
                adMob_interstitial.setAdUnitId(getString(R.string.adMob_interstitial));
                adMob_interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (current_section != R.id.game) adMob_interstitial.show();
                    }
                });
                adMob_interstitial.loadAd(new AdRequest.Builder().build());
            }

        }
    }

}

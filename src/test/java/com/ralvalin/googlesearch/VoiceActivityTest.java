/*
 * Robolectric tests for the voice overlay: the cue sounds, the recognizer round, the mic level
 * image, muting of the music, notification and system streams, error messages, the permission
 * request, falling back to the system speech screen, the overflow menu, and the mic buttons on the
 * home and results pages. Each media player created is recorded in cues, and every cue lasts 100
 * ms. Because of this, idle(150) moves past the open cue, and capture, along with muting, only
 * begins after it. A speech-recognition screen is registered in every test, while a recognition
 * service exists only after addRecognizer. That call must come before the activity is built,
 * because the overlay chooses its path when it starts.
 */
package com.ralvalin.googlesearch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private final AudioManager am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    /**
     * Every MediaPlayer created during the test, in creation order; lastCue reads the newest one.
     */
    private final List<ShadowMediaPlayer> cues = new ArrayList<>();
    /**
     * Holds the static URL so tearDown can put it back; being static, it would otherwise carry
     * over into later tests.
     */
    private String oldWeb;

    @Before public void setUp() {
        oldWeb = ResultsFetcher.sWebUrl;
        ResultsFetcher.sWebUrl = "http://127.0.0.1:9/html/?q=";
        // Gives the "home" preferences a "feeds" entry on the same local address before any
        // HomeActivity reads it.
        app.getSharedPreferences("home", 0).edit().putString("feeds", "http://127.0.0.1:9/feed").commit();
        // Every cue "plays" for 100 ms; the players are recorded to see which cue played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> cues.add(s));
        ComponentName ui = new ComponentName("com.example.asr", "com.example.asr.Ui");
        pm.addActivityIfNotPresent(ui);
        // An activity that answers ACTION_RECOGNIZE_SPEECH; withoutRecognizerTheSystemScreenIsUsed
        // depends on it being the only voice option.
        pm.addIntentFilterForActivity(ui, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    @After public void tearDown() { ResultsFetcher.sWebUrl = oldWeb; }

    /**
     * Registers a service for RecognitionService.SERVICE_INTERFACE, which is what the tests treat
     * as an in-app recognizer being present. With grant false, RECORD_AUDIO stays ungranted, so
     * the overlay must ask for it.
     */
    private void addRecognizer(boolean grant) {
        ComponentName svc = new ComponentName("com.example.asr", "com.example.asr.Service");
        pm.addServiceIfNotPresent(svc);
        pm.addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Runs the main looper's tasks that come due within ms and advances the clock; cue endings and
     * any delayed steps happen only through this.
     */
    private void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Looked up on every call rather than kept, so it follows whichever recognizer was created
     * last.
     */
    private ShadowSpeechRecognizer rec() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    /**
     * Resource id of the newest player's source; it throws if no player has been created yet.
     */
    private int lastCue() { return cues.get(cues.size() - 1).getSourceResId(); }

    private static String status(Activity a) { return ((TextView) a.findViewById(R.id.status)).getText().toString(); }

    private static int micImage(Activity a) {
        // getCreatedFromResId gives the drawable resource the mic image was loaded from, telling
        // the lit image from the unlit one.
        return shadowOf(((ImageButton) a.findViewById(R.id.mic)).getDrawable()).getCreatedFromResId();
    }

    private static Bundle words(String... w) {
        Bundle b = new Bundle();
        // The bundle a recognizer hands to its listener, with the candidates in order under
        // RESULTS_RECOGNITION.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(w)));
        return b;
    }

    private static Intent spoken(String w) {
        // The shape of result the system speech screen returns: one phrase under EXTRA_RESULTS.
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(w)));
    }

    /** How many of the music, notification and system streams are muted. */
    private int muted() {
        int n = 0;
        for (int s : new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM}) {
            if (am.isStreamMute(s)) n++;
        }
        // Ranges from 0 to 3; the tests expect either none or all three streams muted.
        return n;
    }

    /** A listening overlay: recognizer present, permission granted, open cue played. */
    private ActivityController<VoiceActivity> listening() {
        addRecognizer(true);
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class).setup();
        // 150 ms passes the 100 ms open cue, so capture has started and the streams are muted when
        // this returns.
        idle(150);
        return c;
    }

    @Test public void homeMicOverlayReturnsWordsThatAreSearched() {
        addRecognizer(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView feed = (ListView) home.findViewById(R.id.feed);
        View mic = feed.getAdapter().getView(0, null, feed).findViewById(R.id.mic);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        Intent voice = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(VoiceActivity.class.getName(), voice.getComponent().getClassName());
        VoiceActivity va = Robolectric.buildActivity(VoiceActivity.class, voice).setup().get();

        // The open cue plays first; capture starts, with the streams muted, once it ends.
        assertEquals(R.raw.open, lastCue());
        // While the open cue plays, no recognizer intent has been sent and nothing is muted yet.
        assertNull(rec().getLastRecognizerIntent());
        assertEquals(0, muted());
        idle(150);
        // The overlay asks for partial results, which it uses to update the status as words
        // arrive.
        assertTrue(rec().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(3, muted());

        rec().triggerOnReadyForSpeech(new Bundle());
        assertEquals("Speak now", status(va));
        rec().triggerOnRmsChanged(8f);
        // Level sequence: 8 lights the mic, 6.5 turns it off, and 7 lights it again.
        assertEquals(R.drawable.vs_micbtn_on, micImage(va));
        rec().triggerOnRmsChanged(6.5f);
        assertEquals(R.drawable.vs_micbtn_off, micImage(va));
        rec().triggerOnRmsChanged(7f);
        assertEquals(R.drawable.vs_micbtn_on, micImage(va));
        rec().triggerOnPartialResults(words("weather in", "whether"));
        // A partial result shows its first candidate as the status.
        assertEquals("weather in", status(va));

        rec().triggerOnResults(words("weather in paris", "whether in paris"));
        // Final results end the round: the page finishes with RESULT_OK, the streams are unmuted
        // and the success cue plays.
        assertTrue(va.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(va).getResultCode());
        assertEquals(0, muted());
        assertEquals(R.raw.success, lastCue());

        // Hands the overlay's result back to home, which starts a results page with the first
        // candidate, "weather in paris", as the query.
        shadowOf(home).receiveResult(voice, Activity.RESULT_OK, shadowOf(va).getResultIntent());
        Intent results = shadowOf(home).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("weather in paris", results.getStringExtra("query"));

        ResultsActivity ra = Robolectric.buildActivity(ResultsActivity.class, results).setup().get();
        View rmic = ra.findViewById(R.id.mic);
        assertEquals(View.VISIBLE, rmic.getVisibility());
        rmic.performClick();
        Intent again = shadowOf(ra).getNextStartedActivityForResult().intent;
        assertEquals(VoiceActivity.class.getName(), again.getComponent().getClassName());
        shadowOf(ra).receiveResult(again, Activity.RESULT_OK, spoken("news today"));
        // On the results page, a spoken phrase replaces the plate text instead of opening another
        // page.
        assertEquals("news today", ((TextView) ra.findViewById(R.id.plate_text)).getText().toString());
    }

    @Test public void errorsShowMessageAndCueAndATapListensAgain() {
        VoiceActivity va = listening().get();
        rec().triggerOnReadyForSpeech(new Bundle());
        rec().triggerOnRmsChanged(8f);
        rec().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The message appears at once, while the error cue and the unmuting only show after idling
        // 350 ms.
        assertTrue(status(va).startsWith("Didn't catch that"));
        idle(350);
        assertEquals(R.raw.no_input, lastCue());
        assertEquals(0, muted());

        va.findViewById(R.id.mic).performClick();
        // Tapping the mic starts a new round: "Speak now" shows at once, but muting waits until
        // the looper idles.
        assertEquals("Speak now", status(va));
        idle(150);
        assertEquals(3, muted()); // muted just before capture starts again
        // The rings were emptied when the last round ended, so a loud voice lights the mic again.
        rec().triggerOnReadyForSpeech(new Bundle());
        rec().triggerOnRmsChanged(8f);
        assertEquals(R.drawable.vs_micbtn_on, micImage(va));

        rec().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(status(va).startsWith("No connection"));
        idle(350);
        assertEquals(R.raw.failure, lastCue());
        // A tap on the card restarts listening the same way the mic does.
        va.findViewById(R.id.card).performClick();
        assertEquals("Speak now", status(va));
    }

    @Test public void aTapWhileTheRoundIsBusyStartsNoSecondRound() {
        addRecognizer(true);
        VoiceActivity va = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        va.findViewById(R.id.mic).performClick(); // while the open cue plays
        // A tap during the open cue creates no second player, so no new round starts.
        assertEquals(1, cues.size());
        idle(150);
        rec().triggerOnReadyForSpeech(new Bundle());
        rec().triggerOnEndOfSpeech();
        // After end of speech the round still waits for its result, so this tap is ignored as
        // well; the pending result is then delivered normally.
        va.findViewById(R.id.card).performClick(); // while the result is pending
        assertEquals(1, cues.size());
        rec().triggerOnResults(words("pending result"));
        assertEquals(Activity.RESULT_OK, shadowOf(va).getResultCode());
    }

    @Test public void refusedPermissionSaysWhyAndCloses() {
        addRecognizer(false);
        VoiceActivity va = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(va).getLastRequestedPermission().requestedPermissions[0]);
        // Calls the callback directly with the request code the overlay used, denying the one
        // permission it asked for.
        va.onRequestPermissionsResult(shadowOf(va).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone permission is needed for voice search", ShadowToast.getTextOfLatestToast());
        assertTrue(va.isFinishing());
    }

    @Test public void leavingWhileListeningRestoresStreams() {
        ActivityController<VoiceActivity> c = listening();
        assertEquals(3, muted());
        // Pausing while listening must give back all three streams.
        c.pause();
        assertEquals(0, muted());
    }

    @Test public void withoutRecognizerTheSystemScreenIsUsed() {
        // No recognition service is registered here, so the overlay starts the system speech
        // screen for a result.
        VoiceActivity va = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        Intent sys = shadowOf(va).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sys.getAction());
        shadowOf(va).receiveResult(sys, Activity.RESULT_OK, spoken("hello"));
        assertEquals(Activity.RESULT_OK, shadowOf(va).getResultCode());
        // The system screen's result is passed through unchanged as the overlay's own result, then
        // the overlay finishes.
        assertEquals("hello", shadowOf(va).getResultIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
        assertTrue(va.isFinishing());
    }

    @Test public void overflowTypesInsteadOrCancels() {
        VoiceActivity va = listening().get();
        pick(va, R.id.menu_type);
        assertEquals(SearchActivity.class.getName(), shadowOf(va).getNextStartedActivity().getComponent().getClassName());
        assertTrue(va.isFinishing());
        // vb needs no new addRecognizer, since listening() already registered the service and the
        // package manager is shared within the test.
        VoiceActivity vb = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        pick(vb, R.id.menu_cancel);
        // Cancel closes the overlay without starting anything.
        assertNull(shadowOf(vb).getNextStartedActivity());
        assertTrue(vb.isFinishing());
    }

    private static void pick(Activity a, int id) {
        a.findViewById(R.id.overflow).performClick();
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id; an id not in the menu
        // would pass null.
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().findItem(id));
    }
}

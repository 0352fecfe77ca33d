/*
 * Robolectric tests that drive MyAppActivity the way the game's native code and a player would.
 * Each test sets the activity up, calls one entry point, answers the SDK's dialogs and runs the
 * main looper so queued callbacks land before the assertions. Results are read back from what the
 * activity leaves behind: log lines under its tag and the "game" tag, toasts, started intents,
 * files in its files directory and whether it is finishing. Updates and sharing run on background
 * threads, so helpers wait on those threads or poll for the started intent before checking.
 */
package com.velleto.gs.m4399;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppActivityTest {
    @Test
    public void startsTheGameWithTheSdkAndClosesIt() {
        ActivityController<MyAppActivity> controller = Robolectric.buildActivity(MyAppActivity.class).setup();
        MyAppActivity activity = controller.get();

        // setup() has already run create, start and resume, so the init callback must have logged
        // its finish, and the layout that holds the progress bar must start hidden.
        assertTrue(ShadowLog.getLogsForTag(MyAppActivity.TAG).stream().anyMatch(log -> log.msg.equals("init over")));
        assertEquals(View.GONE, activity.layout.getVisibility());
        assertEquals("com.velleto.gs.m4399", activity.getPackageName());

        // Destroying the activity must drop its SDK handle.
        controller.pause().stop().destroy();
        assertNull(activity.mOpeCenter);
    }

    @Test
    public void loginHandsTheTypedAccountAndItsTokenToTheGame() {
        MyAppActivity game = startGame();
        game.login();
        answer(AlertDialog.BUTTON_POSITIVE, "alice");
        String login = lastLog(MyAppActivity.TAG);
        // The token is whatever the activity logs between the result prefix and "userid:"; for
        // "Login: true, 0: Xuserid:" it is "X". The game log must then carry that same text as
        // psk.
        String token = login.substring("Login: true, 0: ".length(), login.indexOf("userid:"));
        assertFalse(token.isEmpty());
        assertEquals("loginCallBack name=alice psk=" + token, lastLog("game"));

        game.login();
        // A name of only spaces is rejected as blank: the log shows result code 1 with nothing
        // before "userid:".
        answer(AlertDialog.BUTTON_POSITIVE, " ");
        assertEquals("Login: false, 1: userid:", lastLog(MyAppActivity.TAG));
        // The game tag still holds only alice's entry, so the failed login is not passed on to the
        // game.
        assertEquals(1, ShadowLog.getLogsForTag("game").size());
    }

    @Test
    public void switchingToAnotherAccountExitsTheGame() {
        MyAppActivity game = startGame();
        game.login();
        answer(AlertDialog.BUTTON_POSITIVE, "alice");
        game.switchAccount();
        // An empty account fails the switch, which must leave the game running.
        answer(AlertDialog.BUTTON_POSITIVE, "");
        assertFalse(game.isFinishing());

        game.switchAccount();
        answer(AlertDialog.BUTTON_POSITIVE, "bob");
        // A successful switch logs the new user and then ends the activity.
        assertTrue(lastLog(MyAppActivity.TAG).startsWith("Login: true, 0: User{uid=bob, state="));
        assertTrue(game.isFinishing());
    }

    @Test
    public void logoutExitsTheGame() {
        MyAppActivity game = startGame();
        game.logout();
        // Runs any work left queued on the main looper before the check.
        shadowOf(getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void quitExitsTheGameOnlyWhenConfirmed() {
        MyAppActivity game = startGame();
        game.quitGame();
        // The quit dialog has no text field, so null skips typing and only the button is pressed.
        answer(AlertDialog.BUTTON_NEGATIVE, null);
        assertFalse(game.isFinishing());

        game.quitGame();
        answer(AlertDialog.BUTTON_POSITIVE, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void rechargeShowsTheUnpaidAnswerForThatAmountAndOrder() {
        startGame().onRecharge("order-7", 60);
        shadowOf(getMainLooper()).idle();
        // The toast is the tag, result code 3 and the SDK's message, which repeats the amount 60,
        // the product name 钻石 and the order mark unchanged.
        assertEquals(MyAppActivity.TAG + "3: not paid: 60 钻石, order order-7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstallerButReportsA404() throws Exception {
        byte[] apk = new byte[4000];
        // The fixed seed gives the same 4000 bytes on every run.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MyAppActivity game = startGame();
            game.updateAndroid(url + "/game.apk");
            joinDownloads();
            File saved = new File(game.getFilesDir(), "xazc.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            // Child 1 of the layout is the progress bar; after a full download its max and
            // progress both equal the body length, 4000.
            ProgressBar progressBar = (ProgressBar) game.layout.getChildAt(1);
            assertEquals(apk.length, progressBar.getMax());
            assertEquals(apk.length, progressBar.getProgress());
            Intent installer = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals(saved.getPath(), installer.getData().getPath());
            assertEquals("application/vnd.android.package-archive", installer.getType());

            // The server has no context for this path, so the JDK server answers 404; the activity
            // must then start no installer, hide the layout and toast the failure.
            game.updateAndroid(url + "/missing.apk");
            joinDownloads();
            assertNull(shadowOf(game).getNextStartedActivity());
            assertEquals(View.GONE, game.layout.getVisibility());
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping with no delay frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void shareOpensTheChooserWithThePictureOnlyOnceItIsMade() throws Exception {
        MyAppActivity game = startGame();
        MyAppActivity.share();
        // Before createShareFile there is no picture, so the shared intent carries no stream.
        assertFalse(sharedIntent(game).hasExtra(Intent.EXTRA_STREAM));

        game.createShareFile();
        File picture = new File(game.getFilesDir(), "share.png");
        assertTrue(picture.isFile());
        // Overwrites the picture with three bytes so the file has content when share() runs again.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        MyAppActivity.share();
        Intent shared = sharedIntent(game);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/*", shared.getType());
        // The stream must be the file URI of share.png in the files directory.
        assertEquals(Uri.fromFile(picture), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void keepScreenOnSetsTheWindowFlag() {
        MyAppActivity game = startGame();
        game.keepScreenOn();
        // Only the keep-screen-on bit is checked; other window flags may be set too.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** Starts the activity as the launcher does and returns it the way the game's native code reaches it. */
    private static MyAppActivity startGame() {
        // setup() runs the launcher's create, start and resume; the controller is dropped and the
        // activity is fetched through its static accessor instead.
        Robolectric.buildActivity(MyAppActivity.class).setup();
        return (MyAppActivity) MyAppActivity.getSingletonInstance();
    }

    /** Answers the SDK's latest dialog as a player would: types the account, if any, and presses the button. */
    private static void answer(int button, String account) {
        // Idles first so any pending work that shows the dialog has run before the latest dialog
        // is fetched.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (account != null) {
            ((EditText) shadowOf(dialog).getView()).setText(account);
        }
        dialog.getButton(button).performClick();
        // Idles again so work posted by the button's callback runs before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the update's download threads, then hands their messages to the activity. */
    private static void joinDownloads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is nested in MyAppActivity are joined; a plain Thread has
            // no enclosing class and is skipped, as are the JVM's and Robolectric's own threads.
            if (thread.getClass().getEnclosingClass() == MyAppActivity.class) {
                thread.join();
            }
        }
        // Idling delivers the messages the joined threads posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for share()'s thread to open the chooser and returns the intent it shares. */
    private static Intent sharedIntent(MyAppActivity game) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, giving share() about 5 seconds to start the chooser.
        for (int tries = 0; tries < 100; tries++) {
            Intent chooser = shadowOf(game).getNextStartedActivity();
            if (chooser != null) {
                // The chooser wraps the send intent in EXTRA_INTENT; that inner intent is
                // returned.
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("share() opened no chooser");
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Takes the newest entry; with no log under the tag, get(-1) throws
        // IndexOutOfBoundsException.
        return logs.get(logs.size() - 1).msg;
    }
}

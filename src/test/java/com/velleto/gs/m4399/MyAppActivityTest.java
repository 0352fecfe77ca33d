package com.velleto.gs.m4399;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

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

        assertTrue(ShadowLog.getLogsForTag(MyAppActivity.TAG).stream().anyMatch(log -> log.msg.equals("init over")));
        assertEquals(View.GONE, activity.layout.getVisibility());
        assertEquals("com.velleto.gs.m4399", activity.getPackageName());

        controller.pause().stop().destroy();
        assertNull(activity.mOpeCenter);
    }

    @Test
    public void loginHandsTheTypedAccountAndItsTokenToTheGame() {
        MyAppActivity game = startGame();
        game.login();
        answer(AlertDialog.BUTTON_POSITIVE, "alice");
        String login = lastLog(MyAppActivity.TAG);
        String token = login.substring("Login: true, 0: ".length(), login.indexOf("userid:"));
        assertFalse(token.isEmpty());
        assertEquals("loginCallBack name=alice psk=" + token, lastLog("game"));

        game.login();
        answer(AlertDialog.BUTTON_POSITIVE, " ");
        assertEquals("Login: false, 1: userid:", lastLog(MyAppActivity.TAG));
        assertEquals(1, ShadowLog.getLogsForTag("game").size());
    }

    @Test
    public void switchingToAnotherAccountExitsTheGame() {
        MyAppActivity game = startGame();
        game.login();
        answer(AlertDialog.BUTTON_POSITIVE, "alice");
        game.switchAccount();
        answer(AlertDialog.BUTTON_POSITIVE, "");
        assertFalse(game.isFinishing());

        game.switchAccount();
        answer(AlertDialog.BUTTON_POSITIVE, "bob");
        assertTrue(lastLog(MyAppActivity.TAG).startsWith("Login: true, 0: User{uid=bob, state="));
        assertTrue(game.isFinishing());
    }

    @Test
    public void logoutExitsTheGame() {
        MyAppActivity game = startGame();
        game.logout();
        shadowOf(getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void quitExitsTheGameOnlyWhenConfirmed() {
        MyAppActivity game = startGame();
        game.quitGame();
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
        assertEquals(MyAppActivity.TAG + "3: not paid: 60 钻石, order order-7", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the activity as the launcher does and returns it the way the game's native code reaches it. */
    private static MyAppActivity startGame() {
        Robolectric.buildActivity(MyAppActivity.class).setup();
        return (MyAppActivity) MyAppActivity.getSingletonInstance();
    }

    /** Answers the SDK's latest dialog as a player would: types the account, if any, and presses the button. */
    private static void answer(int button, String account) {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (account != null) {
            ((EditText) shadowOf(dialog).getView()).setText(account);
        }
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }
}

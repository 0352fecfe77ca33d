// Stand-in for the 4399 operate SDK, a sign-in and billing service that is not rebuilt here: only the members
// MyAppActivity calls. Any account typed into its login dialog signs in; recharge always answers unpaid.
package cn.m4399.operate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import java.util.UUID;

public class OperateCenter {
    public static final int RESULT_OK = 0, RESULT_BLANK_ACCOUNT = 1, RESULT_LOGGED_OUT = 2, RESULT_UNPAID = 3;
    private static final String[] RESULT_MSGS = {"ok", "blank account", "logged out", "not paid"};
    private static OperateCenter instance;
    private OperateCenterConfig config;
    private OnInitGloabListener initListener;
    private User user;

    public interface OnInitGloabListener {
        void onInitFinished(boolean isLogin, User userInfo);
        void onUserAccountLogout(boolean fromUserCenter, int resultCode);
        void onSwitchUserAccountFinished(User userInfo);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean isSuccess, int resultCode, User userInfo);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean isSuccess, int resultCode, String msg);
    }

    public static synchronized OperateCenter getInstance() {
        if (instance == null) {
            instance = new OperateCenter();
        }
        return instance;
    }

    public static String getResultMsg(int resultCode) {
        return RESULT_MSGS[resultCode];
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    public void init(Context context, OnInitGloabListener listener) {
        initListener = listener;
        listener.onInitFinished(isLogin(), isLogin() ? user : new User("", ""));
    }

    public boolean isLogin() {
        return user != null;
    }

    public void login(Activity activity, OnLoginFinishedListener listener) {
        showLoginDialog(activity, listener, false);
    }

    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        showLoginDialog(activity, listener, true);
    }

    private void showLoginDialog(Activity activity, OnLoginFinishedListener listener, boolean switching) {
        EditText account = new EditText(activity);
        account.setHint("account");
        new AlertDialog.Builder(activity).setTitle("4399").setView(account)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String uid = account.getText().toString().trim();
                    if (uid.isEmpty()) {
                        listener.onLoginFinished(false, RESULT_BLANK_ACCOUNT, new User("", ""));
                        return;
                    }
                    // The state token here is a random UUID made on the device, not one issued by
                    // the 4399 service, so a game server that checks it with 4399 would reject it.
                    user = new User(uid, UUID.randomUUID().toString());
                    listener.onLoginFinished(true, RESULT_OK, user);
                    if (switching) {
                        initListener.onSwitchUserAccountFinished(user);
                    }
                }).show();
    }

    public void logout() {
        user = null;
        initListener.onUserAccountLogout(false, RESULT_LOGGED_OUT);
    }

    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        new AlertDialog.Builder(activity).setMessage("Quit the game?")
                .setPositiveButton("Quit", (dialog, which) -> listener.onQuitGame(true))
                .setNegativeButton("Cancel", (dialog, which) -> listener.onQuitGame(false)).show();
    }

    /**
     * The activity is ignored and no payment screen is shown; the listener is called at once,
     * before this method returns, while the real SDK first opens its own payment page.
     */
    public void recharge(Activity activity, int num, String mark, String productName, OnRechargeFinishedListener listener) {
        listener.onRechargeFinished(false, RESULT_UNPAID,
                getResultMsg(RESULT_UNPAID) + ": " + num + " " + productName + ", order " + mark);
    }

    public void destroy() {
        initListener = null;
        config = null;
    }
}

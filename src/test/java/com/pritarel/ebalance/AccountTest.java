/*
 * Drives the account screens end to end under Robolectric: each test launches the app through
 * start or logIn, types into views, taps them, and runs the main looper until the VendorServer's
 * reply shows up as a toast, a saved token or a newly started screen. Accounts a test needs
 * beforehand are made by posting straight to the server with createAccount. Results are checked on
 * screen and, where it matters, by asking the server again through post. Verification codes are
 * read back with server.codeSentTo, so a code request must have reached the server before the code
 * field is filled.
 */
package com.pritarel.ebalance;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.pritarel.ebalance.crypto.TripleDesCipher;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.ui.AboutUsActivity;
import com.pritarel.ebalance.ui.GetBackPsdActivity;
import com.pritarel.ebalance.ui.LoginActivity;
import com.pritarel.ebalance.ui.MainActivity;
import com.pritarel.ebalance.ui.QuestionFeedbackActivity;
import com.pritarel.ebalance.ui.RegistActivity;
import com.pritarel.ebalance.ui.ShopActivity;
import com.pritarel.ebalance.ui.UpdatePsdActivity;
import com.pritarel.ebalance.ui.UserInfoActivity;
import com.pritarel.ebalance.ui.UserInfoDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, log in, recover and change the password, account details, about, shop, feedback and
 * log out, against the vendor server stand-in.
 */
public class AccountTest extends AppTestBase {

    /**
     * The app keeps its session token in preferences; the default "" lets callers treat an empty
     * result as "not logged in".
     */
    private String token() {
        return (String) PrefsUtils.getPref(app, "token", "");
    }

    /** The server now logs this user in with this password. */
    private boolean serverAccepts(String name, String password) throws Exception {
        // Logs in directly over HTTP, bypassing the app, with the password encrypted the same way
        // createAccount does; a JSON reply containing retCode "0" counts as accepted.
        return post("login", "name", name, "accountType", "100", "pwd", TripleDesCipher.encrypt(password, AppUtils.KEY))
                .contains("\"retCode\":\"0\"");
    }

    /**
     * Taps the code button and then waits until the app disables it, so the request has been sent
     * before the caller reads the code back from the server.
     */
    private void sendCode(RegistActivity regist) throws Exception {
        click(regist, R.id.register_identifying_code_but);
        waitFor(() -> !regist.findViewById(R.id.register_identifying_code_but).isEnabled());
    }

    @Test
    public void registerByPhoneOpensMainAndRefusesTakenAccountsAndWrongCodes() throws Exception {
        // Each test's setup gives a fresh preference state, so the splash screen leads to the
        // login screen here.
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_regist_bt);
        RegistActivity regist = next(RegistActivity.class);
        type(regist, R.id.register_username_et, "Alice");
        type(regist, R.id.register_phone_et, "13800138000");
        type(regist, R.id.register_password_et, "secret1");
        sendCode(regist);
        // Types a code certain to be wrong: if the server sent "000000" the test types "111111",
        // otherwise it types "000000", so the refusal toast always follows.
        type(regist, R.id.register_identifying_code_et, "000000".equals(server.codeSentTo("13800138000")) ? "111111" : "000000");
        click(regist, R.id.register_but);
        waitForToast("验证码错误或已过期");

        // The code the server sent is read again after the failed attempt, so a wrong entry is not
        // expected to replace it.
        String code = server.codeSentTo("13800138000");
        type(regist, R.id.register_identifying_code_et, code);
        click(regist, R.id.register_but);
        // A non-empty token is the sign the registration reply was handled; only then is the
        // started main screen checked.
        waitFor(() -> !token().isEmpty());
        assertStarted(MainActivity.class);

        // A second registration screen, built on its own, asks for a code for the phone number
        // just registered; the server refuses it before any code is sent.
        RegistActivity again = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(again, R.id.register_phone_et, "13800138000");
        click(again, R.id.register_identifying_code_but);
        waitForToast("该账号已被注册");
    }

    @Test
    public void registerByEmailOpensMain() throws Exception {
        click(start(LoginActivity.class), R.id.login_regist_bt);
        RegistActivity regist = next(RegistActivity.class);
        // Switches the form to email mode, so the email field and the email code endpoint are used
        // instead of the phone ones.
        click(regist, R.id.register_email_but);
        type(regist, R.id.register_username_et, "Bob");
        type(regist, R.id.register_email_et, "bob@example.com");
        type(regist, R.id.register_password_et, "secret2");
        sendCode(regist);
        // The code is looked up under the email address, the key the server recorded it under.
        type(regist, R.id.register_identifying_code_et, server.codeSentTo("bob@example.com"));
        click(regist, R.id.register_but);
        waitFor(() -> !token().isEmpty());
        assertStarted(MainActivity.class);
    }

    @Test
    public void registerChecksEachFieldWhenItLosesFocus() throws Exception {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.register_username_et, "1abc");
        // Gaining and then losing focus is what triggers the field check; typing alone does not
        // call onFocusChange.
        regist.onFocusChange(regist.findViewById(R.id.register_username_et), true);
        regist.onFocusChange(regist.findViewById(R.id.register_username_et), false);
        // "1abc" is refused and the refusal is shown as the loading dialog's message, not as a
        // toast.
        assertEquals(regist.getString(R.string.user_name_hint), loadingMessage());
        // Lets the app's clock run on 3 seconds past the first message before the next field is
        // checked.
        advance(3000);
        type(regist, R.id.register_password_et, "12");
        regist.onFocusChange(regist.findViewById(R.id.register_password_et), true);
        regist.onFocusChange(regist.findViewById(R.id.register_password_et), false);
        assertEquals(regist.getString(R.string.please_check_pwd), loadingMessage());
        advance(3000);
        // A refused password is also cleared from its field, while the refused name was left in
        // place.
        assertEquals("", text(regist, R.id.register_password_et));
    }

    @Test
    public void logInByNamePhoneOrEmailAndRefusals() throws Exception {
        createAccount("Carol", "101", "13900139000", "secret3");
        createAccount("Dave", "102", "dave@example.com", "secret4");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_but);
        // With both fields empty the app answers at once with a toast, without calling the server,
        // so no waiting is needed.
        assertEquals(login.getString(R.string.please_input_mobile_phone_number), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_telnumber_et, "Carol");
        type(login, R.id.login_password_et, "wrong1");
        click(login, R.id.login_but);
        waitForToast("密码错误");
        type(login, R.id.login_telnumber_et, "Nobody");
        click(login, R.id.login_but);
        waitForToast("账号不存在");

        // Each row is the account text, its password and the lastUserid expected afterwards;
        // Carol's name and phone give the same id, showing both forms reach the one account.
        String[][] accounts = {{"Carol", "secret3", "1"}, {"13900139000", "secret3", "1"}, {"dave@example.com", "secret4", "2"}};
        for (String[] account : accounts) {
            // Clearing the token first makes the wait below end only on this pass's login, not on
            // the last one's.
            PrefsUtils.putPref(app, "token", "");
            type(login, R.id.login_telnumber_et, account[0]);
            type(login, R.id.login_password_et, account[1]);
            click(login, R.id.login_but);
            waitFor(() -> !token().isEmpty());
            assertStarted(MainActivity.class);
            assertEquals(account[2], PrefsUtils.getPref(app, "lastUserid", ""));
        }
        // Only the last login, Dave's by email, decides the saved account type, so after the loop
        // it is "102", the type Dave was created with.
        assertEquals("102", PrefsUtils.getPref(app, "lastAccountType", ""));
    }

    @Test
    public void recoverPasswordByPhoneAndByEmail() throws Exception {
        createAccount("Erin", "101", "13700137000", "oldpass");
        createAccount("Finn", "102", "finn@example.com", "oldpass");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_forget_password_tv);
        GetBackPsdActivity phone = next(GetBackPsdActivity.class);
        type(phone, R.id.gbp_phone_et, "13700137000");
        click(phone, R.id.gbp_identifying_code_but);
        // Waits for the server to record the code before reading it, since the code request runs
        // in the background.
        waitFor(() -> server.codeSentTo("13700137000") != null);
        type(phone, R.id.gbp_password_et, "newpass1");
        type(phone, R.id.gbp_identifying_code_et, server.codeSentTo("13700137000"));
        click(phone, R.id.gbp_complete_but);
        waitFor(() -> !token().isEmpty());
        assertStarted(MainActivity.class);

        // Resets the token so the email recovery below is seen to log in again; the login screen
        // is reused for the second recovery.
        PrefsUtils.putPref(app, "token", "");
        click(login, R.id.login_forget_password_tv);
        GetBackPsdActivity email = next(GetBackPsdActivity.class);
        click(email, R.id.gbp_email_but);
        type(email, R.id.gbp_email_et, "finn@example.com");
        click(email, R.id.gbp_identifying_code_but);
        waitFor(() -> server.codeSentTo("finn@example.com") != null);
        type(email, R.id.gbp_password_et, "newpass2");
        type(email, R.id.gbp_identifying_code_et, server.codeSentTo("finn@example.com"));
        click(email, R.id.gbp_complete_but);
        waitFor(() -> !token().isEmpty());
        assertStarted(MainActivity.class);

        // Only the email recovery is checked against the server; success means the new password is
        // stored there.
        assertTrue(serverAccepts("Finn", "newpass2"));
    }

    @Test
    public void accountInfoShowsAndChangesNameAndPhone() throws Exception {
        createAccount("Gina", "102", "gina@example.com", "secret5");
        MainActivity main = logIn("Gina", "secret5");
        click(main, R.id.account_item);
        UserInfoActivity info = next(UserInfoActivity.class);
        // The details load from the server after the screen opens, so the test waits for the email
        // to appear before reading the name.
        waitFor(() -> text(info, R.id.id_info_user_email_tv).equals("gina@example.com"));
        assertEquals("Gina", text(info, R.id.id_info_user_name_tv));

        click(info, R.id.id_info_user_name);
        UserInfoDetailActivity name = next(UserInfoDetailActivity.class);
        assertEquals("Gina", text(name, R.id.modify_user_name_name_et));
        type(name, R.id.modify_user_name_name_et, "Georgina");
        click(name, R.id.title_right_tv);
        // Saving asks for confirmation in a dialog; the positive button sends the change.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> name.isFinishing());
        ShadowActivity detail = shadowOf(name);
        // Robolectric does not pass results between screens built separately, so the edit screen's
        // result code and intent are handed to the info screen by hand.
        shadowOf(info).receiveResult(new Intent(name, UserInfoDetailActivity.class), detail.getResultCode(), detail.getResultIntent());
        assertEquals("Georgina", text(info, R.id.id_info_user_name_tv));

        click(info, R.id.id_info_user_phone);
        UserInfoDetailActivity phone = next(UserInfoDetailActivity.class);
        type(phone, R.id.modify_user_name_phone_et, "13600136000");
        click(phone, R.id.modify_user_name_getverycode_bt);
        waitFor(() -> server.codeSentTo("13600136000") != null);
        type(phone, R.id.modify_user_name_verycode_et, server.codeSentTo("13600136000"));
        click(phone, R.id.title_right_tv);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> phone.isFinishing());
        // Here a null result intent is passed, and the info screen still shows the new number.
        shadowOf(info).receiveResult(new Intent(phone, UserInfoDetailActivity.class), shadowOf(phone).getResultCode(), null);
        assertEquals("13600136000", text(info, R.id.id_info_user_phone_tv));
        // Confirms on the server that both the new name and the new phone were stored for this
        // session's token.
        assertTrue(post("queryUserAccount", "tk", token()).contains("\"name\":\"Georgina\",\"mobile\":\"13600136000\""));
    }

    @Test
    public void changePasswordRefusesAWrongOriginal() throws Exception {
        createAccount("Hank", "101", "13500135000", "secret6");
        MainActivity main = logIn("Hank", "secret6");
        String before = token();
        click(main, R.id.update_psd_item);
        UpdatePsdActivity update = next(UpdatePsdActivity.class);
        type(update, R.id.update_pas_ori_pas, "wrong6");
        type(update, R.id.update_pas_new_pas, "secret7");
        click(update, R.id.update_pas_save);
        // The wrong original password is refused by the server; the fields keep their text for the
        // next attempt, so only the original is typed again.
        waitForToast("原密码错误");
        type(update, R.id.update_pas_ori_pas, "secret6");
        click(update, R.id.update_pas_save);
        waitForToast("密码修改成功");
        // A successful change replaces the stored token, and the screen finishes itself.
        assertNotEquals(before, token());
        assertTrue(update.isFinishing());
        assertTrue(serverAccepts("Hank", "secret7"));
    }

    @Test
    public void aboutShowsVersionShopAndFeedback() throws Exception {
        createAccount("Ivy", "101", "13400134000", "secret8");
        MainActivity main = logIn("Ivy", "secret8");
        click(main, R.id.about_us_item);
        AboutUsActivity about = next(AboutUsActivity.class);
        // Reads the version text shown on the about screen.
        assertEquals("V 1.3", text(about, R.id.soft_name_verson_tv));

        click(about, R.id.about_us_mobile_shop);
        ShopActivity shop = next(ShopActivity.class);
        // The shop screen's page address must be built from the server address set up for this
        // test.
        String url = shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("http://localhost:" + server.port() + "/shop/index.html", url);
        // Fetches that page directly; the "\A" delimiter makes Scanner return the whole body as
        // one token.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("商城"));

        click(about, R.id.about_us_feedback);
        QuestionFeedbackActivity feedback = next(QuestionFeedbackActivity.class);
        // Sending with an empty text box only shows a prompt toast and keeps the screen open.
        click(feedback, R.id.title_right_tv);
        assertEquals(feedback.getString(R.string.question_feedback_content), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.question_feedback_et, "秤的读数很准");
        click(feedback, R.id.title_right_tv);
        waitForToast("反馈已提交，谢谢");
        assertTrue(feedback.isFinishing());
        // The server keeps submitted feedback in order; this test's is the first entry.
        assertEquals("秤的读数很准", server.feedback().get(0));
    }

    @Test
    public void logOutReturnsToLoginAndANewStartOpensLogin() throws Exception {
        createAccount("Jack", "101", "13300133000", "secret9");
        MainActivity main = logIn("Jack", "secret9");
        click(main, R.id.logout_item);
        // Logging out starts the login screen with FLAG_ACTIVITY_CLEAR_TASK, so earlier screens
        // are dropped from the task.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", token());
        // A fresh launch after logout opens the login screen with the last account and password
        // already filled in.
        LoginActivity login = start(LoginActivity.class);
        assertEquals("Jack", text(login, R.id.login_telnumber_et));
        assertEquals("secret9", text(login, R.id.login_password_et));
    }
}

/*
 * Robolectric tests of sign-in against the stub account server: each test starts the server and
 * the app, then drives the sign-in dialog or calls the login client's listeners directly, and
 * checks the alert shown and whether the client ends up signed in. The helpers open the dialog as
 * the play limit prompt does, fill it in, and read and then close each alert so that the next one
 * can be waited for.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.stubs.AccountServer;
import com.quavaren.wallaby.MainCommonActivity;
import com.quavaren.wallaby.TestSupport;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MainCommonActivity _activity;
    private RegistrationClient _client;

    @Before
    public void startApp() throws Exception {
        AccountServer.start();
        _activity = TestSupport.startApp();
        _client = _activity.getRegistrationClient();
    }

    private FragmentManager fragments() {
        return _activity.getSupportFragmentManager();
    }

    /**
     * Fills in the sign-in (opened as the play limit prompt opens it) and taps one of its buttons.
     */
    public static void fillSignIn(MainCommonActivity activity, String email, String password, int buttonId) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The dialog is opened only when it is not already showing, so a second call after an
        // alert reuses the dialog that is still open.
        if (fragments.findFragmentByTag(SignInDialogFragment.TAG) == null) {
            activity.getRegistrationClient().sendUserTo(RegistrationClient.PROMPT_TYPE_AUDIO_PLAY, activity);
            TestSupport.idle();
        }
        Dialog dialog = ((DialogFragment)fragments.findFragmentByTag(SignInDialogFragment.TAG)).requireDialog();
        ((EditText)dialog.findViewById(R.id.signInEmail)).setText(email);
        ((EditText)dialog.findViewById(R.id.signInPassword)).setText(password);
        // The fields are set before the click because the button's handler reads them; the button
        // id chooses the flow, such as log in or forgot password.
        dialog.findViewById(buttonId).performClick();
    }

    private void fillSignIn(String email, String password, int buttonId) {
        fillSignIn(_activity, email, password, buttonId);
    }

    /**
     * Waits for an alert, closes it as a user does and gives its message.
     */
    private String alertMessage() throws Exception {
        // The server's answer comes back asynchronously, so the test waits for the alert fragment
        // rather than idling once.
        TestSupport.waitFor(() -> fragments().findFragmentByTag("alert") != null);
        AlertDialogFragment alert = (AlertDialogFragment)fragments().findFragmentByTag("alert");
        String message = ((TextView)alert.requireDialog().findViewById(android.R.id.message)).getText().toString();
        // Dismissing and then idling lets the removal finish, so a later call waits for a new
        // alert instead of finding this one.
        alert.dismiss();
        TestSupport.idle();
        return message;
    }

    @Test
    public void forgotPasswordSendsTheResetEmail() throws Exception {
        AccountServer.register("rita@example.com", "old secret", "Rita", "Reset");
        fillSignIn("rita@example.com", "", R.id.signInForgotPassword);
        // A registered address gets the app's recover-sent text and the server records a reset
        // email for it; an unknown address gets the server's own message word for word.
        assertEquals(_activity.getString(R.string.triton_recover_sent_message), alertMessage());
        assertTrue(AccountServer._sentResetEmails.contains("rita@example.com"));

        fillSignIn("nobody@example.com", "", R.id.signInForgotPassword);
        assertEquals("Login ID does not exist", alertMessage());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndAnEmptyOneTheGenericText() throws Exception {
        AccountServer.register("walt@example.com", "right", "Walt", "Wrong");
        fillSignIn("walt@example.com", "wrong", R.id.signInLogIn);
        assertEquals("Invalid LoginID", alertMessage());
        assertFalse(_client.isSignedIn());

        // The login listener is given the error directly with an empty message, as a server answer
        // with no text would arrive, and the app falls back to its own invalid-login string.
        new GigyaClient.LoginListener(_client._gigyaClient, "walt@example.com", "wrong").onLoadError(403042, "", null);
        assertEquals(_activity.getString(R.string.triton_invalid_login), alertMessage());
    }

    @Test
    public void loginAnswerWithoutUidIsAnInvalidLogin() throws Exception {
        // The client gets the activity and shows loading first, as a login in progress would
        // before its answer arrives.
        _client._gigyaClient.activity = _activity;
        _client._gigyaClient.showLoading();
        TestSupport.idle();
        // An answer whose error code is zero but which carries no UID still counts as a failed
        // login.
        new GigyaClient.LoginListener(_client._gigyaClient, "ursula@example.com", "secret").onLoadComplete(new JSONObject("{\"errorCode\":0}"));
        assertEquals(_activity.getString(R.string.triton_invalid_login), alertMessage());
        assertFalse(_client.isSignedIn());
    }

    @Test
    public void pendingRegistrationSignsInWithTheAccountOfItsRegToken() throws Exception {
        // The last argument decides whether the stub account waits for registration or, as in the
        // next test, for verification; the token returned is then finalised.
        String regToken = AccountServer.socialLogin("Sam", "Social", null, true);
        _client._gigyaClient.finalizeRegistration(_activity, 2, regToken);
        TestSupport.waitFor(_client::isSignedIn);
    }

    @Test
    public void pendingVerificationIsToldAndDoesNotSignIn() throws Exception {
        String regToken = AccountServer.socialLogin("Vera", "Verify", "vera@example.com", false);
        _client._gigyaClient.finalizeRegistration(_activity, 2, regToken);
        assertEquals(_activity.getString(R.string.gigya_pending_verification), alertMessage());
        assertFalse(_client.isSignedIn());
    }
}

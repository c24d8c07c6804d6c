/*
 * Drives the OnBoarding activity under Robolectric through its panes and its email,
 * password-reset, Google and Facebook paths. Each test builds the activity with start() and acts
 * on views by id through click and type. It then checks the pane the ViewFlipper shows, the newest
 * alert, the files the activity saved and the next activity it started. Accounts a path must find
 * are created through FirebaseAuth before the activity starts. Helpers that read views use the
 * activity field that start() sets, so start() must run first in every test.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {

    /**
     * The application context shares private storage with the activity, so read and write here see
     * the same files OnBoarding saves and reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private OnBoarding activity;

    /**
     * setup() takes the activity through create, start and resume, so any alert it raises at
     * launch is already showing when this returns.
     */
    private OnBoarding start() {
        activity = Robolectric.buildActivity(OnBoarding.class).setup().get();
        return activity;
    }

    /**
     * performClick runs the listener at once; idling the main looper afterwards lets anything the
     * listener posted run before the test looks at the screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting text only fills the field and triggers nothing; the form is read when a button is
     * clicked later.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Also used straight from the main pane in the cancelled Google test, since findViewById
     * reaches views inside panes the flipper is not showing. The pager must land on index 5 for
     * the sign-up fields to be on screen.
     */
    private void toSignUpPage() {
        click(R.id.SignInNoAccount);
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.onBoardingPager)).getCurrentItem());
    }

    /**
     * The pane is identified by the id of the flipper's current child, which the tests compare
     * with the pane layout ids.
     */
    private int pane() {
        return ((ViewFlipper) activity.findViewById(R.id.OnBoardingFlipper)).getCurrentView().getId();
    }

    /**
     * Reads both strings through the dialog's own context and compares them with the resource
     * texts. The title is found under the AppCompat alert title id, the body under the platform
     * message id.
     */
    private static void assertAlert(Dialog dialog, int title, int content) {
        Context c = dialog.getContext();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(c.getString(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(c.getString(content), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * getLatestDialog gives the dialog shown most recently, so after several rejected attempts
     * only the newest alert is checked.
     */
    private static void assertLatestAlert(int title, int content) {
        assertAlert(ShadowDialog.getLatestDialog(), title, content);
    }

    /**
     * The buffer is sized by available() and filled in one read; bytes are turned back into text
     * with the platform charset, the same one write uses.
     */
    private String read(String name) throws Exception {
        FileInputStream in = context.openFileInput(name);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return new String(bytes);
    }

    private void write(String name, String value) throws Exception {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(value.getBytes());
        out.close();
    }

    /** The user is signed in as name and email: the three files are saved, MainActivity opens and onboarding ends. */
    private void assertSignedIn(String name, String email) throws Exception {
        // Values are stored as plain text: UserLogged holds the string "true", and UserName holds
        // the name as shown.
        assertEquals(name, read("UserName"));
        assertEquals(email, read("UserEmail"));
        assertEquals("true", read("UserLogged"));
        // getNextStartedActivity consumes the request, so only one successful sign-in per test can
        // be checked this way.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Unlocked means the button and email field are enabled again and the progress bar is
     * INVISIBLE, not GONE.
     */
    private void assertSignInFormUnlocked() {
        assertTrue(activity.findViewById(R.id.EmailSignInButton).isEnabled());
        assertTrue(activity.findViewById(R.id.SignInUserEmail).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.SignInProgressBar).getVisibility());
    }

    /**
     * Checks both sign-up buttons and both required text fields, then the progress bar, which must
     * be INVISIBLE again.
     */
    private void assertSignUpFormUnlocked() {
        for (int id : new int[] {R.id.SignUpEmailButton, R.id.SignUpGoogle, R.id.SignUpEmail, R.id.SignUpPwd}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.SignUpProgressBar).getVisibility());
    }

    /**
     * The task is checked at once, so account creation must already have finished when the call
     * returns, or isSuccessful is false and the test stops here.
     */
    private static void createAccount(String email, String password, String displayName) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        assertTrue(auth.createUserWithEmailAndPassword(email, password).isSuccessful());
        // Without a display name the profile is left as created; tests that pass one then expect
        // sign-in to save it as UserName.
        if (displayName != null) {
            auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(displayName).build());
        }
    }

    @Test
    public void navigatesBetweenPanes() {
        // The back button is GONE on the main pane and VISIBLE on every other pane, which the
        // first two round trips check.
        start();
        View back = activity.findViewById(R.id.OnBoardingBackButton);
        assertEquals(R.id.OnBoardingMain, pane());
        assertEquals(View.GONE, back.getVisibility());

        click(R.id.onBoardingStart);
        assertEquals(R.id.OnBoardingSlider, pane());
        assertEquals(View.VISIBLE, back.getVisibility());
        click(R.id.OnBoardingBackButton);
        assertEquals(R.id.OnBoardingMain, pane());
        assertEquals(View.GONE, back.getVisibility());

        click(R.id.OnBoardingSign);
        assertEquals(R.id.OnBoardingSignIn, pane());
        assertEquals(View.VISIBLE, back.getVisibility());
        click(R.id.OnBoardingBackButton);
        assertEquals(R.id.OnBoardingMain, pane());

        // The sign-up page sits inside the slider pane at pager index 5, so reaching it from
        // sign-in switches the flipper to the slider.
        click(R.id.OnBoardingSign);
        toSignUpPage();
        assertEquals(R.id.OnBoardingSlider, pane());

        // "Already have an account" on the sign-up page goes back to the sign-in pane.
        click(R.id.AlreadyAccountedButton);
        assertEquals(R.id.OnBoardingSignIn, pane());
    }

    @Test
    public void warnsOfFormerAccountWhenNoEmailIsSaved() {
        // With no UserEmail file saved, launch raises exactly one alert, the former-account
        // warning.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertLatestAlert(R.string.PTCAccountFormerTitle, R.string.PTCAccountFormerContent);
    }

    @Test
    public void warnsOfFormerAppAndKillsServiceProcessAtStart() throws Exception {
        // A saved UserEmail stops the former-account alert, so the former-app alert can be checked
        // alone.
        write("UserEmail", "saved@onboarding-test.example");
        // Installing a package under the former app's name makes OnBoarding show the
        // already-installed alert at launch.
        PackageInfo former = new PackageInfo();
        former.packageName = "com.ico.proteccard";
        shadowOf(context.getPackageManager()).installPackage(former);
        // Two running processes with distinct pids: the service's named process and the app's own.
        // Only the service process may be killed.
        ActivityManager.RunningAppProcessInfo service = new ActivityManager.RunningAppProcessInfo(
                "com.ixrilia.sylvainkirschbaum.proteccard:PTCServicePID", 4242, null);
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
                "com.ixrilia.sylvainkirschbaum.proteccard", 4243, null);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(service, app));

        start();
        // A saved email means no former-account alert; only the former-app one shows.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertLatestAlert(R.string.PTCAppAlreadyInstalledTitle, R.string.PTCAppAlreadyInstalledContent);
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(4243));
    }

    @Test
    public void emailSignInSavesUserAndOpensMain() throws Exception {
        // The display name set on the account is what a successful sign-in saves as UserName.
        createAccount("signin.ok@onboarding-test.example", "secret1", "Ada Lovelace");
        start();
        click(R.id.OnBoardingSign);
        type(R.id.SignInUserEmail, "signin.ok@onboarding-test.example");
        type(R.id.SignInMdp, "secret1");
        click(R.id.EmailSignInButton);
        assertSignedIn("Ada Lovelace", "signin.ok@onboarding-test.example");
    }

    @Test
    public void rejectedEmailSignInsAlertAndUnlockTheForm() {
        createAccount("signin.bad@onboarding-test.example", "secret1", null);
        start();
        click(R.id.OnBoardingSign);

        // Three rejected attempts in turn: a malformed address, a known address with a wrong
        // password, then an unknown address. Each one shows its own alert and unlocks the form so
        // the next attempt can be made.
        type(R.id.SignInUserEmail, "not-an-email");
        type(R.id.SignInMdp, "secret1");
        click(R.id.EmailSignInButton);
        assertLatestAlert(R.string.OnBoardingSignInWrongEmailTitle, R.string.OnBoardingSignInWrongEmailContent);
        assertSignInFormUnlocked();

        type(R.id.SignInUserEmail, "signin.bad@onboarding-test.example");
        type(R.id.SignInMdp, "wrong-password");
        click(R.id.EmailSignInButton);
        assertLatestAlert(R.string.OnBoardingSignInWrongPwdTitle, R.string.OnBoardingSignInWrongPwdContent);
        assertSignInFormUnlocked();

        // The password field still holds the wrong password from the last step; the unknown
        // address decides the alert.
        type(R.id.SignInUserEmail, "signin.nobody@onboarding-test.example");
        click(R.id.EmailSignInButton);
        assertLatestAlert(R.string.OnBoardingSignInWrongUserTitle, R.string.OnBoardingSignInWrongUserContent);
        assertSignInFormUnlocked();
        // None of the rejected attempts started another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void passwordResetTellsWhetherTheLinkWasSent() {
        createAccount("reset.ok@onboarding-test.example", "secret1", null);
        start();
        click(R.id.OnBoardingSign);

        // The reset takes its address from the sign-in email field. A known address gets the
        // success alert, and an unknown one gets the no-account alert.
        type(R.id.SignInUserEmail, "reset.ok@onboarding-test.example");
        click(R.id.signInForgetPwd);
        assertLatestAlert(R.string.OnBoardingSignInResetPwdSuccessTitle, R.string.OnBoardingSignInResetPwdSuccessContent);

        type(R.id.SignInUserEmail, "reset.nobody@onboarding-test.example");
        click(R.id.signInForgetPwd);
        assertLatestAlert(R.string.OnBoardingSignInResetPwdNoAccountTitle, R.string.OnBoardingSignInResetPwdNoAccountContent);
    }

    @Test
    public void googleAnswerSignsIn() throws Exception {
        start();
        click(R.id.OnBoardingSign);
        // The Google button starts the sign-in activity for a result; its request intent is kept
        // so the same request can be answered.
        click(R.id.SignInGoogle);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.getAction());

        // The answer carries email, display name and ID token. receiveResult hands it back as if
        // the sign-in activity had returned RESULT_OK.
        Intent answer = new Intent()
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "google.user@onboarding-test.example")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Grace Hopper")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "onboarding-test-google-token");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Idle after the result so the work it triggers has run before the saved files are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedIn("Grace Hopper", "google.user@onboarding-test.example");
    }

    @Test
    public void cancelledGoogleSignUpUnlocksTheForm() {
        start();
        toSignUpPage();
        click(R.id.SignUpGoogle);
        // The button is disabled while the Google request is out, so a second tap cannot start
        // another one.
        assertFalse(activity.findViewById(R.id.SignUpGoogle).isEnabled());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.getAction());

        // A cancelled result with no data must unlock the sign-up form, start no activity and
        // leave the activity running.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSignUpFormUnlocked();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookAnswerSignsIn() throws Exception {
        start();
        click(R.id.OnBoardingSign);
        click(R.id.SignInFacebook);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());

        // Same path as Google through LoginManager: access token, email and name come back in the
        // result, and the email and name are saved.
        Intent answer = new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "onboarding-test-facebook-token")
                .putExtra(LoginManager.EXTRA_EMAIL, "facebook.user@onboarding-test.example")
                .putExtra(LoginManager.EXTRA_NAME, "Alan Turing");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedIn("Alan Turing", "facebook.user@onboarding-test.example");
    }

    @Test
    public void emailSignUpSavesSurnameThenNameAndOpensMain() throws Exception {
        start();
        toSignUpPage();
        // The given name goes in SignUpName and the family name in SignUpSurname. The saved
        // UserName puts the surname first, then a space, then the name.
        type(R.id.SignUpName, "Paul");
        type(R.id.SignUpSurname, "Martin");
        type(R.id.SignUpEmail, "signup.ok@onboarding-test.example");
        type(R.id.SignUpPwd, "secret1");
        type(R.id.SignUpPwdConfirm, "secret1");
        click(R.id.SignUpEmailButton);
        assertSignedIn("Martin Paul", "signup.ok@onboarding-test.example");
    }

    @Test
    public void rejectedEmailSignUpsAlertInOrderAndUnlockTheForm() {
        // The address must already be taken so the last step can reach the already-exists alert.
        createAccount("signup.taken@onboarding-test.example", "secret1", null);
        start();
        toSignUpPage();
        // Each step fills the field the previous alert asked for; the next check then fails.
        Object[][] steps = {
                {R.id.SignUpEmail, "not-an-email", R.string.OnBoardingSignUpWrongEmailTitle, R.string.OnBoardingSignUpWrongEmailContent},
                {R.id.SignUpEmail, "signup.taken@onboarding-test.example", R.string.OnBoardingSignUpEmptyTitle, R.string.OnBoardingSignUpEmptyNameContent},
                {R.id.SignUpName, "Paul", R.string.OnBoardingSignUpEmptyTitle, R.string.OnBoardingSignUpEmptySurnameContent},
                {R.id.SignUpSurname, "Martin", R.string.OnBoardingSignUpEmptyTitle, R.string.OnBoardingSignUpEmptyPwdContent},
                {R.id.SignUpPwd, "secret1", R.string.OnBoardingSignUpEmptyTitle, R.string.OnBoardingSignUpEmptyPwdConfirmContent},
                {R.id.SignUpPwdConfirm, "secret2", R.string.OnBoardingSignUpWrongPwdTitle, R.string.OnBoardingSignUpWrongPwdContent},
                {R.id.SignUpPwdConfirm, "secret1", R.string.OnBoardingSignUpAlreadyExistTitle, R.string.OnBoardingSignUpAlreadyExistContent},
        };
        // Fields are only added and never cleared, so each click fails at the next check in turn.
        // The order is email format, name, surname, password, confirmation, password match, then
        // existing account.
        for (Object[] step : steps) {
            type((Integer) step[0], (String) step[1]);
            click(R.id.SignUpEmailButton);
            assertLatestAlert((Integer) step[2], (Integer) step[3]);
            assertSignUpFormUnlocked();
        }
        // All fields are filled and matching, and the email is still the taken address. The
        // short-password alert still comes ahead of the already-exists one.
        type(R.id.SignUpPwd, "abc");
        type(R.id.SignUpPwdConfirm, "abc");
        click(R.id.SignUpEmailButton);
        assertLatestAlert(R.string.OnBoardingSignUpLowPwdTitle, R.string.OnBoardingSignUpLowPwdContent);
        assertSignUpFormUnlocked();
        // No rejected sign-up opened another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

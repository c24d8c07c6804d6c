/*
 * Runs the app's first-run screen, where a user either reads a six-page slide presentation or
 * signs in with email and password, a Google account or a Facebook account, each routed into
 * Firebase Authentication. onCreate wires every control: a ViewFlipper swaps between the main,
 * slider and sign-in screens with sliding animations. The sign-in handlers lock the form with
 * FixUI and start an asynchronous Firebase call. On failure they call UnFixUI and show an alert;
 * on success they store the user's name, email and a logged-in flag in private files and open
 * MainActivity. Google and Facebook results both arrive through onActivityResult. At start the
 * screen also kills a named background process and warns when no saved email exists or when a
 * matching package is installed.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class OnBoarding extends AppCompatActivity  {

    /**
     * Holds three screens found by id: OnBoardingMain, OnBoardingSlider and OnBoardingSignIn.
     * Every navigation handler picks its child by indexOfChild rather than by a fixed position, so
     * the children's order in the layout can change without breaking navigation.
     */
    private ViewFlipper OnBoardingFlipper;
    /**
     * Shows the six slides supplied by ScreenSlidePagerAdapter; the no-account button jumps it
     * straight to the last page.
     */
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Set in onCreate before any listener is registered; every sign-in path and the password reset
     * go through it, and the success handlers read the signed-in user back from it.
     */
    private FirebaseAuth mAuth;
    /**
     * Built in onCreate with options that request an ID token and the email; handleSignInResult
     * turns that ID token into a Firebase credential.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Receives Facebook login results: onActivityResult forwards every activity result to it, and
     * the callback registered on it in onCreate passes the access token to
     * handleFacebookAccessToken.
     */
    private CallbackManager mCallbackManager ;

    private View.OnClickListener EmailSignInClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FixUI();
            EditText SignInUserEmail = findViewById(R.id.SignInUserEmail);
            EditText SignInUserMdp = findViewById(R.id.SignInMdp);
            String SignInUserEmailValue = SignInUserEmail.getText().toString();
            String SignInUserMdpValue = SignInUserMdp.getText().toString();
            // The address must match Android's email pattern and be non-empty; failing either
            // check shows the wrong-email alert without contacting Firebase.
            if (!Patterns.EMAIL_ADDRESS.matcher(SignInUserEmailValue).matches() || SignInUserEmailValue.equals("")) {
                UnFixUI();
                ShowAlert(getString(R.string.OnBoardingSignInWrongEmailTitle), getString(R.string.OnBoardingSignInWrongEmailContent));
            }
            else {
                if (!SignInUserMdpValue.equals("")) {
                    // Hands off to the asynchronous sign-in; the form stays locked until that
                    // call's completion listener runs.
                    SignInUserEmailFirebase(SignInUserEmailValue, SignInUserMdpValue);
                }
                else {
                    UnFixUI();
                    ShowAlert(getString(R.string.OnBoardingSignInNoPwdTitle), getString(R.string.OnBoardingSignInNoPwdContent));
                }
            }
        }
    };

    /**
     * Locks the form and launches the Google account picker; the result comes back through
     * onActivityResult under request code 102.
     */
    private View.OnClickListener SignInWithGoogleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FixUI();
            SignInWithGoogle();
        }
    };

    /**
     * Starts the Facebook login, asking for the profile and email permissions. Unlike the other
     * sign-in buttons it does not lock the form. The outcome reaches the callback registered on
     * mCallbackManager in onCreate.
     */
    private View.OnClickListener SignInWithFacebookClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LoginManager.getInstance().logInWithReadPermissions(OnBoarding.this, Arrays.asList("public_profile", "email"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the main child with the back button hidden, then registers every listener.
        // onCreate ends with UnFixUI, so the progress bar starts hidden and all inputs start
        // enabled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        OnBoardingFlipper = findViewById(R.id.OnBoardingFlipper);
        final ImageButton OnBoardingBackButton = findViewById(R.id.OnBoardingBackButton);
        OnBoardingBackButton.setVisibility(View.GONE);
        OnBoardingFlipper.setDisplayedChild(OnBoardingFlipper.indexOfChild(findViewById(R.id.OnBoardingMain)));
        mPager = findViewById(R.id.onBoardingPager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // In right-to-left layouts the back arrow and the pager are mirrored horizontally with a
        // scale of -1, so the arrow and swiping follow the right-to-left direction.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            OnBoardingBackButton.setScaleX(-1);
            mPager.setScaleX(-1);
        }
        //Kill the remaining service process
        ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        // Walks the running processes the activity manager reports and logs each name. Any process
        // whose name equals the given service process name, ignoring case, is killed.
        for(ActivityManager.RunningAppProcessInfo Procinfo :activityManager.getRunningAppProcesses()) {
            Log.i("Service ", "onTest: " + Procinfo.processName);
            if(Procinfo.processName.equalsIgnoreCase("com.ixrilia.sylvainkirschbaum.proteccard:PTCServicePID")){
                Log.i("Service ", "onTest: found");
                android.os.Process.killProcess(Procinfo.pid);
            }
        }
        //Account detection
        if (GetDataIn(null,"UserEmail",null) == null){
            ShowAlert(getString(R.string.PTCAccountFormerTitle),getString(R.string.PTCAccountFormerContent));
        }
        //Check if the PTC app is installed
        List<PackageInfo> packList = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        boolean IsPTCAppInstalled = false;
        // Sets the flag when any installed package name contains the given substring; the loop
        // keeps checking the remaining packages after a match.
        for (PackageInfo pi : packList) {
            if (pi.packageName.contains("ico.proteccard")) {
                IsPTCAppInstalled = true;
            }
        }
        // This alert and the one above can both appear at start, because each ShowAlert call
        // creates its own dialog.
        if (IsPTCAppInstalled) {
            ShowAlert(getString(R.string.PTCAppAlreadyInstalledTitle),getString(R.string.PTCAppAlreadyInstalledContent));
        }

        //OAUTH

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.OAuthKey))
                .requestEmail()
                .build();
        // The ID token requested in these options is what Firebase needs to sign in a Google
        // account; the client ID passed to requestIdToken comes from a string resource.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        //Facebook
        mCallbackManager = CallbackManager.Factory.create();
        // Only success is acted on; cancel and error do nothing, so the user stays on the sign-in
        // screen with no message.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("Success","Login");
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }
                    @Override
                    public void onCancel() {
                    }
                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
        // Back always returns to the main screen and hides itself again. The animations mirror the
        // forward ones: the main screen enters from the left (-1 parent width to 0) while the
        // current screen leaves to the right (0 to 1), each over 500 ms.
        OnBoardingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide virtual keyboard
                if(getCurrentFocus()!=null){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                TranslateAnimation InFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                InFlipper.setDuration(500);
                TranslateAnimation OutFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                OutFlipper.setDuration(500);
                OnBoardingFlipper.setInAnimation(InFlipper);
                OnBoardingFlipper.setOutAnimation(OutFlipper);
                OnBoardingBackButton.setVisibility(View.GONE);
                OnBoardingFlipper.setDisplayedChild(OnBoardingFlipper.indexOfChild(findViewById(R.id.OnBoardingMain)));

            }
        });
        // Forward transitions let the new screen enter from one parent width to the right (1f to
        // 0f) while the old one leaves to the left (0f to -1f), each over 500 ms. They also reveal
        // the back button.
        final Button StartButton =  findViewById(R.id.onBoardingStart);
        StartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateAnimation InFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                InFlipper.setDuration(500);
                TranslateAnimation OutFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                OutFlipper.setDuration(500);
                OnBoardingFlipper.setInAnimation(InFlipper);
                OnBoardingFlipper.setOutAnimation(OutFlipper);
                OnBoardingBackButton.setVisibility(View.VISIBLE);
                OnBoardingFlipper.setDisplayedChild(OnBoardingFlipper.indexOfChild(findViewById(R.id.OnBoardingSlider)));
            }
        });
        // Same forward slide as the start button, but it shows the sign-in screen instead of the
        // slider.
        final Button OnBoardingSignButton =  findViewById(R.id.OnBoardingSign);
        OnBoardingSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateAnimation InFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                InFlipper.setDuration(500);
                TranslateAnimation OutFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                OutFlipper.setDuration(500);
                OnBoardingFlipper.setInAnimation(InFlipper);
                OnBoardingFlipper.setOutAnimation(OutFlipper);
                OnBoardingBackButton.setVisibility(View.VISIBLE);
                OnBoardingFlipper.setDisplayedChild(OnBoardingFlipper.indexOfChild(findViewById(R.id.OnBoardingSignIn)));
            }
        });
        // Opens the slider on its last page. The adapter has six pages at positions 0 to 5, so
        // setCurrentItem(5) jumps to the final one.
        final Button SignInNoAccount =  findViewById(R.id.SignInNoAccount);
        SignInNoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateAnimation InFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                InFlipper.setDuration(500);
                TranslateAnimation OutFlipper = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
                OutFlipper.setDuration(500);
                OnBoardingFlipper.setInAnimation(InFlipper);
                OnBoardingFlipper.setOutAnimation(OutFlipper);
                OnBoardingBackButton.setVisibility(View.VISIBLE);
                OnBoardingFlipper.setDisplayedChild(OnBoardingFlipper.indexOfChild(findViewById(R.id.OnBoardingSlider)));
                mPager.setCurrentItem(5);
            }
        });
        // Tapping the sign-in background hides the keyboard and moves focus to the layout itself,
        // so no text field keeps focus. Returning true consumes every touch on this layout.
        final LinearLayout SignInLayout = findViewById(R.id.SignInLayout);
        SignInLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide virtual keyboard
                if(getCurrentFocus()!=null){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    SignInLayout.requestFocus();
                }
                return true;
            }
        });
        final EditText SignInUserEmail =  findViewById(R.id.SignInUserEmail);
        SignInUserEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
        final Button EmailSignInButton =  findViewById(R.id.EmailSignInButton);
        EmailSignInButton.setOnClickListener(EmailSignInClick);
        final Button SignInWithGoogleButton =  findViewById(R.id.SignInGoogle);
        SignInWithGoogleButton.setOnClickListener(SignInWithGoogleClick);
        final Button SignInWithFacebookButton =  findViewById(R.id.SignInFacebook);
        SignInWithFacebookButton.setOnClickListener(SignInWithFacebookClick);

        final Button  ForgotPwdButton =  findViewById(R.id.signInForgetPwd);
        // Sends a reset link to the address in the email field only when it matches the email
        // pattern. This path does not lock the form.
        ForgotPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText SignInUserEmail = findViewById(R.id.SignInUserEmail);
                String SignInUserEmailValue = SignInUserEmail.getText().toString();
                if (Patterns.EMAIL_ADDRESS.matcher(SignInUserEmailValue).matches()) {
                    // Sets the language Firebase uses for the reset email it sends.
                    mAuth.setLanguageCode("fr");
                    // Send reset pwd link
                    mAuth.sendPasswordResetEmail(SignInUserEmailValue)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.d("Forget password", "Password sent:success");
                                        ShowAlert(getString(R.string.OnBoardingSignInResetPwdSuccessTitle),getString(R.string.OnBoardingSignInResetPwdSuccessContent));
                                    }
                                    else
                                    { //If sending the reset link fails
                                        Log.w("Forget Password", "password failure", task.getException());
                                        // Rethrowing the task's exception lets the catch clauses
                                        // sort it by type. An unknown account and a network
                                        // failure each get their own alert; any other exception
                                        // reaches the general error alert. The general Exception
                                        // clause must stay last.
                                        try {throw task.getException();}
                                        catch(FirebaseAuthInvalidUserException e) { ShowAlert(getString(R.string.OnBoardingSignInResetPwdNoAccountTitle),getString(R.string.OnBoardingSignInResetPwdNoAccountContent));}
                                        catch(FirebaseNetworkException e) { ShowAlert(getString(R.string.OnBoardingSignInNoInternetTitle),getString(R.string.OnBoardingSignInNoInternetContent));}
                                        catch(Exception e) {
                                            Log.i("Firebase","Error: "+e.getMessage());
                                            ShowAlert(getString(R.string.PTCAddErrorTitle),getString(R.string.PTCAddErrorContent));
                                        }
                                    }
                                }
                            });
                }
                else {
                    ShowAlert(getString(R.string.OnBoardingSignInWrongEmailTitle),getString(R.string.OnBoardingSignInWrongPwdResetEmailContent));
                }
            }
        });
        UnFixUI();
    }

    private void SignInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 102 must match the check in onActivityResult, where the picker's result is
        // handled.
        startActivityForResult(signInIntent, 102);
    }
    private void SignInUserEmailFirebase(String Email,String Pwd) {
        // Passing the activity scopes the completion listener to it, so Firebase drops the
        // listener when the activity stops.
        mAuth.signInWithEmailAndPassword(Email, Pwd).addOnCompleteListener(OnBoarding.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success
                    Log.i("Firebase", "signInWithEmail:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    // Display name and email can be null, so each file is written only when its
                    // value exists. A file left from an earlier sign-in under that key then keeps
                    // its old content.
                    if (user.getDisplayName() != null){
                        SaveDataIn(null,"UserName", user.getDisplayName());
                    }
                    if (user.getEmail() != null){
                        SaveDataIn(null,"UserEmail", user.getEmail());
                    }
                    // Goes to the boolean overload of SaveDataIn, which stores the text "true".
                    SaveDataIn(null,"UserLogged", true);
                    Log.d("email", "LauchActivity");
                    Intent ProtecCardMain = new Intent(OnBoarding.this, MainActivity.class);
                    startActivity(ProtecCardMain);
                    // finish removes this activity, so pressing back in MainActivity does not
                    // return to the sign-in screen.
                    finish();
                } else {
                    // If sign in fails
                    UnFixUI();
                    Log.i("Firebase", "signInWithEmail:failure: " +task.getException());
                    // Invalid credentials map to the wrong-password alert, an unknown or invalid
                    // user to the wrong-user alert and a network failure to the no-internet alert.
                    // Everything else gets the general error alert.
                    try {throw task.getException();}
                    catch(FirebaseAuthInvalidCredentialsException e) { ShowAlert(getString(R.string.OnBoardingSignInWrongPwdTitle),getString(R.string.OnBoardingSignInWrongPwdContent));}
                    catch(FirebaseAuthInvalidUserException e) { ShowAlert(getString(R.string.OnBoardingSignInWrongUserTitle),getString(R.string.OnBoardingSignInWrongUserContent));}
                    catch(FirebaseNetworkException e) { ShowAlert(getString(R.string.OnBoardingSignInNoInternetTitle),getString(R.string.OnBoardingSignInNoInternetContent));}
                    catch(Exception e) {
                        Log.i("Firebase","Error: "+e.getMessage());
                        ShowAlert(getString(R.string.PTCAddErrorTitle),getString(R.string.PTCAddErrorContent));
                    }
                }
            }
        });
    }
    /**
     * Builds a modal dialog that tapping outside or pressing back cannot dismiss. Its single OK
     * button has an empty listener, so pressing it only closes the dialog.
     */
    private void ShowAlert(String AlertTitle, String AlertContent) {
        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialogBuilder.setMessage(AlertContent);
        AlertDialogBuilder.setTitle(AlertTitle);
        AlertDialogBuilder.setCancelable(false);
        AlertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog PTCAlert = AlertDialogBuilder.create();
        PTCAlert.show();
    }
    /**
     * getResult(ApiException.class) either returns the account or throws ApiException, whose
     * status code is logged. A returned account's ID token is exchanged for a Firebase credential,
     * with null for the access token. Success stores the user's data and opens MainActivity; both
     * failure paths unlock the form and show the general error alert.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in with Google, now sign in to Firebase
            Log.i("GoogleSignIn", "signInResult: Ok" );
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, save the user's information and open the main screen
                                Log.i("Firebase", "signInWithCredential:success");
                                FirebaseUser user = mAuth.getCurrentUser();
                                Log.i("Firebase", "onComplete: "+user.getDisplayName() +"|"+user.getEmail());
                                if (user.getDisplayName() != null){
                                    SaveDataIn(null,"UserName", user.getDisplayName());
                                }
                                if (user.getEmail() != null){
                                    SaveDataIn(null,"UserEmail", user.getEmail());
                                }
                                // Stored as the text "true" so other screens can read back the
                                // logged-in state from the UserLogged file.
                                SaveDataIn(null,"UserLogged", true);
                                Log.d("google", "LauchActivity");
                                Intent ProtecCardMain = new Intent(OnBoarding.this, MainActivity.class);
                                startActivity(ProtecCardMain);
                                finish();
                            } else {
                                // If sign in fails, display a message to the user.
                                UnFixUI();
                                Log.i("Firebase", "signInWithCredential:failure" + task.getException());
                                ShowAlert(getString(R.string.PTCAddErrorTitle),getString(R.string.PTCAddErrorContent));
                            }
                        }
                    });
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            UnFixUI();
            Log.i("GoogleSignIn", "signInResult:failed code=" + e.getStatusCode());
            ShowAlert(getString(R.string.PTCAddErrorTitle),getString(R.string.PTCAddErrorContent));
        }
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential and signs in. Success follows
     * the same steps as the other flows. Failure only logs and shows the general error alert,
     * because this flow never locked the form.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.i("Facebook", "handleFacebookAccessToken:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, save the user's information and open the main screen
                            Log.d("Facebook", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            Log.i("Firebase", "onComplete: "+user.getDisplayName() +"|"+user.getEmail());
                            if (user.getDisplayName() != null){
                                SaveDataIn(null,"UserName", user.getDisplayName());
                            }
                            if (user.getEmail() != null){
                                SaveDataIn(null,"UserEmail", user.getEmail());
                            }
                            SaveDataIn(null,"UserLogged", true);
                            Log.d("google", "LauchActivity");
                            Intent ProtecCardMain = new Intent(OnBoarding.this, MainActivity.class);
                            startActivity(ProtecCardMain);
                            finish();

                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("Facebook", "signInWithCredential:failure", task.getException());
                            ShowAlert(getString(R.string.PTCAddErrorTitle),getString(R.string.PTCAddErrorContent));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to mCallbackManager, not only results other than 102, so the
        // Facebook SDK can recognise and finish its own login. The Google branch runs only for
        // request code 102.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * A simple pager adapter that represents 6 ScreenSlidePageFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Each position from 0 to 5 builds a page fragment by passing its position to
            // ScreenSlidePageFragment.create. FragmentStatePagerAdapter may destroy off-screen
            // fragments and keep only their saved state, so getItem can be called again for the
            // same position.
            return ScreenSlidePageFragment.create(position);
        }
        @Override
        public int getCount() {
            // Six pages; the no-account button relies on this count when it jumps to position 5.
            return 6;
        }
    }
    /**
     * Locks the sign-in form while a request runs: it shows the progress bar and disables both
     * text fields and every button on the form, so no second request can start from it. UnFixUI
     * reverses each step, so both methods must list the same views.
     */
    private void FixUI() {
        final ProgressBar SignUpProgressBar = findViewById(R.id.SignInProgressBar);
        SignUpProgressBar.setVisibility(View.VISIBLE);
        Button AlreadyAccountedButton = findViewById(R.id.SignInNoAccount);
        AlreadyAccountedButton.setEnabled(false);
        final Button  ForgetPWDButton =  findViewById(R.id.signInForgetPwd);
        ForgetPWDButton.setEnabled(false);
        final Button SignUpGoogle = findViewById(R.id.SignInGoogle);
        SignUpGoogle.setEnabled(false);
        final Button SignUpFacebook = findViewById(R.id.SignInFacebook);
        SignUpFacebook.setEnabled(false);
        final Button SignUpEmail = findViewById(R.id.EmailSignInButton);
        SignUpEmail.setEnabled(false);
        final EditText EmailInput = findViewById(R.id.SignInUserEmail);
        EmailInput.setEnabled(false);
        final EditText PwdInput = findViewById(R.id.SignInMdp);
        PwdInput.setEnabled(false);

    }
    /**
     * Restores the form. The progress bar becomes INVISIBLE, which keeps its space in the layout
     * unlike GONE, and every control that FixUI disabled is enabled again.
     */
    private void UnFixUI(){
        final ProgressBar SignUpProgressBar = findViewById(R.id.SignInProgressBar);
        SignUpProgressBar.setVisibility(View.INVISIBLE);
        Button AlreadyAccountedButton = findViewById(R.id.SignInNoAccount);
        AlreadyAccountedButton.setEnabled(true);
        final Button  ForgetPWDButton =  findViewById(R.id.signInForgetPwd);
        ForgetPWDButton.setEnabled(true);
        final Button SignUpGoogle = findViewById(R.id.SignInGoogle);
        SignUpGoogle.setEnabled(true);
        final Button SignUpFacebook = findViewById(R.id.SignInFacebook);
        SignUpFacebook.setEnabled(true);
        final Button SignUpEmail = findViewById(R.id.EmailSignInButton);
        SignUpEmail.setEnabled(true);
        final EditText EmailInput = findViewById(R.id.SignInUserEmail);
        EmailInput.setEnabled(true);
        final EditText PwdInput = findViewById(R.id.SignInMdp);
        PwdInput.setEnabled(true);
    }

    //Data stored in private files named after the key
    private boolean SaveDataIn(String SP, String Key, String Value) {
        boolean DataSaved = false;
        try {
            OutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Value.getBytes());
            OutPutStream.close();
            DataSaved = true;
        }
        catch(Exception e){ Log.i("SaveDataError", "SaveDataIn: "+ e);}
        return DataSaved;
    }

    /**
     * Stores the word "true" or "false" through String.valueOf, so GetDataIn later returns that
     * word as a string rather than a boolean.
     */
    private boolean SaveDataIn(String SP, String Key, boolean Value) {
        boolean DataSaved = false;
        try {
            OutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(String.valueOf(Value).getBytes());
            OutPutStream.close();
            DataSaved = true;
        }
        catch(Exception e){ Log.i("SaveDataError", "SaveDataIn: "+ e);}

        return DataSaved;
    }
    /**
     * Reads the whole file named Key back as a string, or returns DefaultValue when the file is
     * missing or reading fails. The buffer is sized by available() and filled with a single read
     * call.
     */
    private String GetDataIn(String SP, String Key, String DefaultValue){
        String Data = DefaultValue;
        try {
            FileInputStream InPutStream = openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            Data = new String(ByteRead);
        }
        catch (Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }
        return Data;
    }
}

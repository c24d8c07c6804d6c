/*
 * Builds one page of an onboarding pager. Pages 0 to 4 show static slides, and page 5 shows a
 * sign-up form that creates or signs in a Firebase Authentication user by email and password, by
 * Google or by Facebook. On success, every path writes the user's name, email and a logged-in flag
 * to private files through SaveDataIn, starts MainActivity and finishes the host activity. FixUI
 * and UnFixUI lock and unlock the form through GlobalRoot, which is assigned only when page 5
 * builds its view. Google results come back through onActivityResult with RC_SIGN_IN, and Facebook
 * results reach the callback registered in onCreate because onActivityResult forwards every result
 * to mCallbackManager.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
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
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Instances are meant to be built with create(), so that the page number lives in the arguments
 * bundle and survives the fragment being recreated by the framework.
 */
public class ScreenSlidePageFragment extends Fragment {
    /**
     * Built in onCreate from options that request an ID token and the email; SignInWithGoogle asks
     * it for the sign-in intent.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code handed to startActivityForResult and compared in onActivityResult, so that only
     * Google sign-in results are passed to handleSignInResult.
     */
    private final static int RC_SIGN_IN = 102;
    /**
     * Shared by all three sign-in paths; after a successful sign-in, getCurrentUser() on it
     * supplies the name and email that get saved.
     */
    private FirebaseAuth mAuth;
    /**
     * Root view of the sign-up page, set only for page 5 and null on other pages. The email click
     * handler, FixUI and UnFixUI find their views through it.
     */
    private ViewGroup GlobalRoot;
    /**
     * The registered FacebookCallback only fires once onActivityResult passes the login activity's
     * result into this manager.
     */
    private CallbackManager mCallbackManager;

    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        // The page number goes into the arguments rather than a field, because the framework
        // restores arguments but not fields when it recreates a fragment.
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment must come from create(), since getArguments() returns null
        // when no arguments were set.
        mPageNumber = getArguments().getInt(ARG_PAGE);

        //Initialisation OnBoarding Google + Facebook Sign In
        mAuth = FirebaseAuth.getInstance();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.OAuthKey))
                .requestEmail()
                .build();
        // The ID token is requested because handleSignInResult turns account.getIdToken() into the
        // Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // Configure Facebook Sign In
        mCallbackManager = CallbackManager.Factory.create();
        // Registers on the LoginManager singleton, bound to this fragment's callback manager, so
        // the results of SignInWithFacebookClick arrive here.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("Success", "Login");
                        // A successful login hands the Facebook access token to
                        // handleFacebookAccessToken, which exchanges it with Firebase.
                        handleFacebookAccessToken(loginResult.getAccessToken());

                    }

                    @Override
                    public void onCancel() {
                        // The Facebook button does not lock the form, so cancel and error only
                        // report back with a toast and a log line.
                        Toast.makeText(getActivity(), "Login Cancel", Toast.LENGTH_LONG).show();
                        Log.i("Facebook", "onCancel: ");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Shows the SDK's own exception message to the user as it is.
                        Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                        Log.i("Facebook", "OnError: " + exception);
                    }
                });
    }

    /**
     * Inflates the layout matching this fragment's page number.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for the current page, the first slide by default
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide1, container, false);

        // Pages 0 to 4 map to slides 1 to 5 and page 5 to the sign-up form. Any other number keeps
        // the first slide that was inflated as the default above.
        if (mPageNumber == 0) {
            rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide1, container, false);
        } else if (mPageNumber == 1) {
            rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide2, container, false);
        } else if (mPageNumber == 2) {
            rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide3, container, false);
        } else if (mPageNumber == 3) {
            rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide4, container, false);
        } else if (mPageNumber == 4) {
            rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide5, container, false);
        } else if (mPageNumber == 5) {
            rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_slide_signup, container, false);
            // Tapping the empty area of the form hides the soft keyboard and pulls focus off any
            // text field.
            final LinearLayout SignUpLayout = rootView.findViewById(R.id.SignUpLayout);
            SignUpLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //Find the currently focused view, so we can grab the correct window token from it.
                    View v = getActivity().getCurrentFocus();
                    //Only hide the keyboard if some view currently has focus
                    if (v != null) {
                        // The token comes from the focused view's window. The null check matters
                        // because getCurrentFocus() returns null when nothing has focus.
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    SignUpLayout.requestFocus();
                    // Returning true consumes the touch, so the layout sees the rest of the
                    // gesture.
                    return true;
                }
            });

            //OnClick Buttons
            Button AlreadyAccountedButton = rootView.findViewById(R.id.AlreadyAccountedButton);
            // Each button of the form gets one of the listener fields declared below.
            AlreadyAccountedButton.setOnClickListener(AlreadyAccountedClick);

            Button SignUpGoogle = rootView.findViewById(R.id.SignUpGoogle);
            SignUpGoogle.setOnClickListener(SignInWithGoogleClick);

            Button SignUpFacebook = rootView.findViewById(R.id.SignUpFacebook);
            SignUpFacebook.setOnClickListener(SignInWithFacebookClick);

            Button SignUpEmail = rootView.findViewById(R.id.SignUpEmailButton);
            SignUpEmail.setOnClickListener(SignUpwithEmail);

            //Enable All UI
            GlobalRoot = rootView;
            // GlobalRoot must be set before this call, because UnFixUI looks up every control
            // through it; the form starts enabled with the progress bar hidden.
            UnFixUI();
        }

        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Under a right-to-left layout direction, the whole page is mirrored horizontally. For
            // example, a view drawn at the left edge appears at the right edge.
            rootView.setScaleX(-1);
        }

        return rootView;
    }

    /**
     * Locks the form before starting Google sign-in. handleSignInResult unlocks it again on any
     * failure, and a success leaves the activity.
     */
    private View.OnClickListener SignInWithGoogleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FixUI();
            //Launch Intent for Google Sign In
            SignInWithGoogle();
        }
    };

    private View.OnClickListener SignInWithFacebookClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for the public_profile and email read permissions. The outcome comes back
            // through onActivityResult to mCallbackManager and then to the callback registered in
            // onCreate.
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
        }
    };

    private View.OnClickListener SignUpwithEmail = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Locks the form first. Every validation or creation failure below calls UnFixUI
            // before its alert, so the user can correct the input.
            FixUI();
            EditText NameInput = GlobalRoot.findViewById(R.id.SignUpName);
            EditText SurnameInput = GlobalRoot.findViewById(R.id.SignUpSurname);
            EditText EmailInput = GlobalRoot.findViewById(R.id.SignUpEmail);
            EditText PwdInput = GlobalRoot.findViewById(R.id.SignUpPwd);
            EditText PwdConfirmInput = GlobalRoot.findViewById(R.id.SignUpPwdConfirm);

            // Declared final because the asynchronous completion listener below reads them after
            // this method has returned.
            final String NameUser = NameInput.getText().toString();
            final String SurnameUser = SurnameInput.getText().toString();
            final String EmailUser = EmailInput.getText().toString();
            String PwdUser = PwdInput.getText().toString();
            String PwdConfirmUser = PwdConfirmInput.getText().toString();

            // Checks run in a fixed order: email format, name, surname, password, confirmation,
            // then match. The first failure decides the alert, so a malformed email with an empty
            // name shows only the email alert. The blank checks reject "" and a single space only,
            // so two spaces pass.
            if (Patterns.EMAIL_ADDRESS.matcher(EmailUser).matches()) {
                if (!NameUser.equals("") && !NameUser.equals(" ")) {
                    if (!SurnameUser.equals("") && !SurnameUser.equals(" ")) {
                        if (!PwdUser.equals("") && !PwdUser.equals(" ")) {
                            if (!PwdConfirmUser.equals("") && !PwdConfirmUser.equals(" ")) {
                                // The comparison is exact and case-sensitive, so "Abc" and "abc"
                                // count as different and show the wrong-password alert.
                                if (PwdUser.equals(PwdConfirmUser)) {
                                    // Creation is asynchronous. The listener is scoped to the
                                    // activity, so it is dropped if the activity stops before the
                                    // task completes.
                                    mAuth.createUserWithEmailAndPassword(EmailUser, PwdUser)
                                            .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                                                @Override
                                                public void onComplete(@NonNull Task<AuthResult> task) {
                                                    if (task.isSuccessful()) {
                                                        // Sign in success, update UI with the signed-in user's information
                                                        Log.d("Account creation", "createUserWithEmail:success");
                                                        FirebaseUser user = mAuth.getCurrentUser();
                                                        // The display name puts the surname first: a name
                                                        // "X" with a surname "Y" gives "Y X".
                                                        String sUserName = SurnameUser + " " + NameUser;
                                                        UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
                                                                .setDisplayName(sUserName).build();
                                                        try {
                                                            // The profile update runs asynchronously with an
                                                            // empty listener. The try only covers starting the
                                                            // request, so an update that later fails is not
                                                            // reported, and the code below does not wait for it.
                                                            user.updateProfile(profileUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            Log.i("Firebase", "Upate profile onComplete error: " + e);
                                                        }
                                                        // The saved values are the typed ones rather than
                                                        // values read back from Firebase, so they are
                                                        // written even if the profile update has not
                                                        // finished.
                                                        SaveDataIn(null, "UserName", sUserName);
                                                        SaveDataIn(null, "UserEmail", EmailUser);
                                                        SaveDataIn(null, "UserLogged", true);
                                                        //Lancement de la nouvelle activité
                                                        Intent ProtecCardMain = new Intent(getActivity(), MainActivity.class);
                                                        startActivity(ProtecCardMain);
                                                        // Finishing the host activity removes onboarding
                                                        // from the back stack, so Back does not return to it
                                                        // after MainActivity opens.
                                                        getActivity().finish();
                                                    } else {
                                                        // If sign in fails, display a message to the user.
                                                        Log.w("Account Creation", "createUserWithEmail:failure", task.getException());

                                                        try {
                                                            // Rethrowing the task's exception lets the catch
                                                            // clauses choose by type: weak password, email
                                                            // already in use, no network, or a generic error.
                                                            // Each branch unlocks the form before its alert.
                                                            throw task.getException();
                                                        } catch (FirebaseAuthWeakPasswordException e) {
                                                            UnFixUI();
                                                            ShowAlert(getString(R.string.OnBoardingSignUpLowPwdTitle), getString(R.string.OnBoardingSignUpLowPwdContent));
                                                        } catch (FirebaseAuthUserCollisionException e) {
                                                            UnFixUI();
                                                            ShowAlert(getString(R.string.OnBoardingSignUpAlreadyExistTitle), getString(R.string.OnBoardingSignUpAlreadyExistContent));
                                                        } catch (FirebaseNetworkException e) {
                                                            UnFixUI();
                                                            ShowAlert(getString(R.string.OnBoardingSignInNoInternetTitle), getString(R.string.OnBoardingSignInNoInternetContent));
                                                        } catch (Exception e) {
                                                            Log.i("Firebase", "Error: " + e.getMessage());
                                                            UnFixUI();
                                                            ShowAlert(getString(R.string.PTCAddErrorTitle), getString(R.string.PTCAddErrorContent));

                                                        }
                                                    }
                                                }
                                            });
                                } else {
                                    UnFixUI();
                                    ShowAlert(getString(R.string.OnBoardingSignUpWrongPwdTitle), getString(R.string.OnBoardingSignUpWrongPwdContent));
                                }
                            } else {
                                UnFixUI();
                                ShowAlert(getString(R.string.OnBoardingSignUpEmptyTitle), getString(R.string.OnBoardingSignUpEmptyPwdConfirmContent));
                            }
                        } else {
                            UnFixUI();
                            ShowAlert(getString(R.string.OnBoardingSignUpEmptyTitle), getString(R.string.OnBoardingSignUpEmptyPwdContent));
                        }
                    } else {
                        UnFixUI();
                        ShowAlert(getString(R.string.OnBoardingSignUpEmptyTitle), getString(R.string.OnBoardingSignUpEmptySurnameContent));
                    }
                } else {
                    UnFixUI();
                    ShowAlert(getString(R.string.OnBoardingSignUpEmptyTitle), getString(R.string.OnBoardingSignUpEmptyNameContent));
                }
            } else {
                UnFixUI();
                ShowAlert(getString(R.string.OnBoardingSignUpWrongEmailTitle), getString(R.string.OnBoardingSignUpWrongEmailContent));
            }
        }
    };

    private View.OnClickListener AlreadyAccountedClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flipper belongs to the host activity's layout, not to this fragment's view, so
            // both the flipper and its sign-in child are looked up through getActivity().
            ViewFlipper OnBoardingFlipper = getActivity().findViewById(R.id.OnBoardingFlipper);
            OnBoardingFlipper.setDisplayedChild(OnBoardingFlipper.indexOfChild(getActivity().findViewById(R.id.OnBoardingSignIn)));
        }
    };

    private void SignInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Uses the fragment's startActivityForResult, so the result is delivered to this
        // fragment's onActivityResult with the same request code.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void ShowAlert(String title, String content) {
        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(getActivity());
        AlertDialogBuilder.setMessage(content);
        AlertDialogBuilder.setTitle(title);
        // Not cancelable, so back presses and outside taps cannot close it; only the OK button
        // dismisses it. The empty listener relies on the button closing the dialog by default.
        AlertDialogBuilder.setCancelable(false);
        AlertDialogBuilder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog PTCAlert = AlertDialogBuilder.create();
        PTCAlert.show();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.i("Create account", "handleSignInResult: ");
        try {
            // getResult with ApiException.class throws when Google sign-in failed or was
            // cancelled, which jumps to the catch below and unlocks the form.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i("GoogleSignIn", "signInResult: Ok");
            // Signed in successfully, show authenticated UI.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            // Exchanges the Google ID token for a Firebase sign-in; the null argument is the
            // access token, which is not used.
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information

                                Log.i("Firebase", "signInWithCredential:success");
                                FirebaseUser user = mAuth.getCurrentUser();


                                Log.i("Firebase", "onComplete: " + user.getDisplayName() + "|" + user.getEmail());

                                // The provider may give no display name or email. In that case the
                                // matching file is not written, so any content it already held
                                // stays.
                                if (user.getDisplayName() != null) {
                                    SaveDataIn(null, "UserName", user.getDisplayName());
                                }
                                if (user.getEmail() != null) {
                                    SaveDataIn(null, "UserEmail", user.getEmail());
                                }
                                // The flag is written after the profile values and before
                                // MainActivity starts.
                                SaveDataIn(null, "UserLogged", true);

                                //Lancement de la nouvelle activité

                                Intent ProtecCardMain = new Intent(getActivity(), MainActivity.class);
                                startActivity(ProtecCardMain);
                                getActivity().finish();
                            } else {
                                // If sign in fails, display a message to the user.
                                Log.i("Firebase", "signInWithCredential:failure" + task.getException());
                                // A Firebase failure unlocks the form, then shows the generic
                                // error alert.
                                UnFixUI();
                                ShowAlert(getString(R.string.PTCAddErrorTitle), getString(R.string.PTCAddErrorContent));
                            }
                        }
                    });
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.i("GoogleSignIn", "signInResult:failed code=" + e.getStatusCode());
            // Only the status code is logged; no alert is shown, so a cancelled Google dialog
            // simply returns to the unlocked form.
            UnFixUI();
        }
    }

    private void handleFacebookAccessToken(final AccessToken token) {
        Log.i("Facebook", "handleFacebookAccessToken:" + token);

        // The raw token string becomes a Firebase credential, and the outcome follows the same
        // save, start and finish steps as the Google path.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("Facebook", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            //Sauvegarde des informations utilisateur
                            if (user.getDisplayName() != null) {
                                SaveDataIn(null, "UserName", user.getDisplayName());
                            }
                            if (user.getEmail() != null) {
                                SaveDataIn(null, "UserEmail", user.getEmail());
                            }
                            SaveDataIn(null, "UserLogged", true);

                            Log.d("Facebook", "LauchActivity");
                            //Lancement de la nouvelle activité
                            Intent ProtecCardMain = new Intent(getActivity(), MainActivity.class);
                            startActivity(ProtecCardMain);
                            getActivity().finish();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("Facebook", "signInWithCredential:failure", task.getException());
                            // Only the alert is shown here, since the Facebook path never locked
                            // the form.
                            ShowAlert(getString(R.string.PTCAddErrorTitle), getString(R.string.PTCAddErrorContent));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call runs first, then the result is dispatched here. A Google result needs both
        // the RC_SIGN_IN check and the forwarding below.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {

            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The intent's result is decoded into an already completed task, so handleSignInResult
            // can read it synchronously.
            handleSignInResult(task);
        }

        // Every result goes to the Facebook manager whatever its request code, and the manager
        // decides for itself whether the code belongs to Facebook login.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the value to an app-private file named after Key, replacing any earlier content.
     * Returns true only if the write and the close both succeed; any exception is logged and gives
     * false.
     */
    private boolean SaveDataIn(String SharedPreference, String Key, String Value) {
        boolean BooleanReturn = false;
        try {
            OutputStream OutPutStream = getActivity().openFileOutput(Key, Context.MODE_PRIVATE);
            // getBytes() uses the platform default charset, which is also the charset GetDataIn
            // decodes with.
            OutPutStream.write(Value.getBytes());
            OutPutStream.close();

            BooleanReturn = true;
        } catch (Exception e) {
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return BooleanReturn;
    }

    /**
     * The boolean overload stores the text "true" or "false" under Key, so reading it back with
     * GetDataIn yields that string.
     */
    private boolean SaveDataIn(String SharedPreference, String Key, boolean Value) {
        boolean BooleanReturn = false;
        try {
            OutputStream OutPutStream = getActivity().openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Boolean.toString(Value).getBytes());
            OutPutStream.close();

            BooleanReturn = true;
        } catch (Exception e) {
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return BooleanReturn;
    }

    /**
     * Shows the progress bar and disables all four buttons and all five fields. Because it goes
     * through GlobalRoot, it only works after page 5 has built its view.
     */
    private void FixUI() {
        //Start progress bar
        ProgressBar SignUpProgressBar = GlobalRoot.findViewById(R.id.SignUpProgressBar);
        SignUpProgressBar.setVisibility(View.VISIBLE);
        //Disable all input UI
        Button AlreadyAccountedButton = GlobalRoot.findViewById(R.id.AlreadyAccountedButton);
        AlreadyAccountedButton.setEnabled(false);
        Button SignUpGoogle = GlobalRoot.findViewById(R.id.SignUpGoogle);
        SignUpGoogle.setEnabled(false);
        Button SignUpFacebook = GlobalRoot.findViewById(R.id.SignUpFacebook);
        SignUpFacebook.setEnabled(false);
        Button SignUpEmail = GlobalRoot.findViewById(R.id.SignUpEmailButton);
        SignUpEmail.setEnabled(false);
        EditText NameInput = GlobalRoot.findViewById(R.id.SignUpName);
        NameInput.setEnabled(false);
        EditText SurnameInput = GlobalRoot.findViewById(R.id.SignUpSurname);
        SurnameInput.setEnabled(false);
        EditText EmailInput = GlobalRoot.findViewById(R.id.SignUpEmail);
        EmailInput.setEnabled(false);
        EditText PwdInput = GlobalRoot.findViewById(R.id.SignUpPwd);
        PwdInput.setEnabled(false);
        EditText PwdConfirmInput = GlobalRoot.findViewById(R.id.SignUpPwdConfirm);
        PwdConfirmInput.setEnabled(false);
    }

    /**
     * Mirror image of FixUI. INVISIBLE hides the progress bar but keeps its space in the layout,
     * so the form does not shift.
     */
    private void UnFixUI() {
        //Stop progress bar
        ProgressBar SignUpProgressBar = GlobalRoot.findViewById(R.id.SignUpProgressBar);
        SignUpProgressBar.setVisibility(View.INVISIBLE);
        //Enable all input UI
        Button AlreadyAccountedButton = GlobalRoot.findViewById(R.id.AlreadyAccountedButton);
        AlreadyAccountedButton.setEnabled(true);
        Button SignUpGoogle = GlobalRoot.findViewById(R.id.SignUpGoogle);
        SignUpGoogle.setEnabled(true);
        Button SignUpFacebook = GlobalRoot.findViewById(R.id.SignUpFacebook);
        SignUpFacebook.setEnabled(true);
        Button SignUpEmail = GlobalRoot.findViewById(R.id.SignUpEmailButton);
        SignUpEmail.setEnabled(true);
        EditText NameInput = GlobalRoot.findViewById(R.id.SignUpName);
        NameInput.setEnabled(true);
        EditText SurnameInput = GlobalRoot.findViewById(R.id.SignUpSurname);
        SurnameInput.setEnabled(true);
        EditText EmailInput = GlobalRoot.findViewById(R.id.SignUpEmail);
        EmailInput.setEnabled(true);
        EditText PwdInput = GlobalRoot.findViewById(R.id.SignUpPwd);
        PwdInput.setEnabled(true);
        EditText PwdConfirmInput = GlobalRoot.findViewById(R.id.SignUpPwdConfirm);
        PwdConfirmInput.setEnabled(true);
    }

    /**
     * Reads back a file written by SaveDataIn. It returns DefaultValue when the file does not
     * exist, because openFileInput then throws, or when reading fails.
     */
    private String GetDataIn(String SharedPreference, String Key, String DefaultValue) {
        String StringReturn = DefaultValue;
        try {
            FileInputStream InPutStream = getActivity().openFileInput(Key);
            // The buffer is sized from available(), and a single read fills it, so the whole file
            // is read in one call.
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            // Decodes with the default charset, matching SaveDataIn. A file holding "true" gives
            // back the string "true".
            StringReturn = new String(ByteRead);
        } catch (Exception e) {
            Log.i("SaveDataError", "GetDataIn: " + e);
        }

        return StringReturn;
    }
}

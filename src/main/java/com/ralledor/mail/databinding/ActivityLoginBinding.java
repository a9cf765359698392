/*
 * Binds the login layout to typed fields: email, password and one-time-code inputs with their
 * wrapping layouts, the login button, a NovaCaptchaView, the error and sign-up text views, a
 * content container and the loading overlay. Callers inflate the layout or bind an existing tree.
 * Either way, bind looks up each required view by id in a fixed order. It stops with a
 * NullPointerException naming the first id it cannot find, and otherwise returns a binding whose
 * every field is set.
 */
package com.ralledor.mail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralledor.mail.NovaCaptchaView;
import com.ralledor.mail.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout found below the root by id, so it is always a different view from rootView.
   */
  @NonNull
  public final LinearLayout contentRoot;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView goToSignup;

  /**
   * A nested binding for the included loading screen; its inner views are fields of this object,
   * not of the login binding.
   */
  @NonNull
  public final LoadingScreenBinding loadingOverlay;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final NovaCaptchaView novaCaptcha;

  @NonNull
  public final LinearLayout otpContainer;

  @NonNull
  public final TextInputEditText otpInput;

  @NonNull
  public final TextInputLayout otpLayout;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  /**
   * Private, so instances come only from bind, once all lookups have succeeded.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentRoot,
      @NonNull TextInputEditText emailInput, @NonNull TextInputLayout emailLayout,
      @NonNull TextView errorText, @NonNull TextView goToSignup,
      @NonNull LoadingScreenBinding loadingOverlay, @NonNull MaterialButton loginButton,
      @NonNull NovaCaptchaView novaCaptcha, @NonNull LinearLayout otpContainer,
      @NonNull TextInputEditText otpInput, @NonNull TextInputLayout otpLayout,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordLayout) {
    this.rootView = rootView;
    this.contentRoot = contentRoot;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
    this.errorText = errorText;
    this.goToSignup = goToSignup;
    this.loadingOverlay = loadingOverlay;
    this.loginButton = loginButton;
    this.novaCaptcha = novaCaptcha;
    this.otpContainer = otpContainer;
    this.otpInput = otpInput;
    this.otpLayout = otpLayout;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater layoutInflater) {
    return inflate(layoutInflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater layoutInflater,
      @Nullable ViewGroup viewGroup, boolean attachToRoot) {
    // Always inflated unattached, so bind receives the layout's LinearLayout root rather than the
    // parent; viewGroup, if given, only supplies layout params here.
    View root = layoutInflater.inflate(R.layout.activity_login, viewGroup, false);
    // Passing true requires a non-null viewGroup, since addView is called on it directly.
    if (attachToRoot) {
      viewGroup.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.contentRoot;
      // findChildViewById searches the children of rootView and their subtrees and returns null
      // when the id is not present.
      LinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentRoot == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.goToSignup;
      TextView goToSignup = ViewBindings.findChildViewById(rootView, id);
      if (goToSignup == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      // Any exception from the nested bind propagates unchanged, before the button and later views
      // are looked up.
      LoadingScreenBinding binding_loadingOverlay = LoadingScreenBinding.bind(loadingOverlay);

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.novaCaptcha;
      NovaCaptchaView novaCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (novaCaptcha == null) {
        break missingId;
      }

      id = R.id.otpContainer;
      LinearLayout otpContainer = ViewBindings.findChildViewById(rootView, id);
      if (otpContainer == null) {
        break missingId;
      }

      id = R.id.otpInput;
      TextInputEditText otpInput = ViewBindings.findChildViewById(rootView, id);
      if (otpInput == null) {
        break missingId;
      }

      id = R.id.otpLayout;
      TextInputLayout otpLayout = ViewBindings.findChildViewById(rootView, id);
      if (otpLayout == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when every child view
      // was found.
      return new ActivityLoginBinding((LinearLayout) rootView, contentRoot, emailInput, emailLayout,
          errorText, goToSignup, binding_loadingOverlay, loginButton, novaCaptcha, otpContainer,
          otpInput, otpLayout, passwordInput, passwordLayout);
    }
    // A missing otpInput gives "Missing required view with ID: com.ralledor.mail:id/otpInput".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

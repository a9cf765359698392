/*
 * Holds typed references to the views of the signup screen's layout, so callers reach them as
 * fields instead of looking each one up by id. A caller gets an instance either from inflate,
 * which builds the tree from R.layout.activity_signup and hands it to bind, or by calling bind on
 * a tree it already has. bind resolves the views one at a time, stops at the first one it cannot
 * find and throws with that view's resource name, so an instance exists only when every lookup
 * succeeded. The loading overlay is kept as its own nested LoadingScreenBinding rather than as a
 * bare view.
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralledor.mail.NovaCaptchaView;
import com.ralledor.mail.R;

/**
 * Every field is final and set only by the private constructor, which only bind calls, so this
 * class never hands out an instance with a field it left unset.
 */
public final class ActivitySignupBinding implements ViewBinding {
  /**
   * The view that bind was given, cast to LinearLayout; it is private and reachable only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backToStep1;

  @NonNull
  public final TextInputEditText confirmInput;

  @NonNull
  public final TextInputLayout confirmLayout;

  @NonNull
  public final LinearLayout contentRoot;

  @NonNull
  public final MaterialButton createButton;

  @NonNull
  public final TextInputEditText displayInput;

  @NonNull
  public final TextInputLayout displayLayout;

  @NonNull
  public final TextView errorText;

  /**
   * A nested binding built from the view found under R.id.loadingOverlay, so the overlay's inner
   * views are reached through this field's own fields.
   */
  @NonNull
  public final LoadingScreenBinding loadingOverlay;

  @NonNull
  public final MaterialButton nextButton;

  @NonNull
  public final NovaCaptchaView novaCaptcha;

  @NonNull
  public final TextInputEditText otpInput;

  @NonNull
  public final TextInputLayout otpLayout;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextInputEditText personalInput;

  @NonNull
  public final TextInputLayout personalLayout;

  @NonNull
  public final MaterialCheckBox privacyCheck;

  @NonNull
  public final MaterialButton sendCodeButton;

  @NonNull
  public final LinearLayout step1Container;

  @NonNull
  public final LinearLayout step2Container;

  @NonNull
  public final MaterialCheckBox tosCheck;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Parameters follow the same order in which bind looks the views up, with the root first; many
   * share a type, so swapping two arguments would still compile and silently cross the fields.
   */
  private ActivitySignupBinding(@NonNull LinearLayout rootView, @NonNull TextView backToStep1,
      @NonNull TextInputEditText confirmInput, @NonNull TextInputLayout confirmLayout,
      @NonNull LinearLayout contentRoot, @NonNull MaterialButton createButton,
      @NonNull TextInputEditText displayInput, @NonNull TextInputLayout displayLayout,
      @NonNull TextView errorText, @NonNull LoadingScreenBinding loadingOverlay,
      @NonNull MaterialButton nextButton, @NonNull NovaCaptchaView novaCaptcha,
      @NonNull TextInputEditText otpInput, @NonNull TextInputLayout otpLayout,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordLayout,
      @NonNull TextInputEditText personalInput, @NonNull TextInputLayout personalLayout,
      @NonNull MaterialCheckBox privacyCheck, @NonNull MaterialButton sendCodeButton,
      @NonNull LinearLayout step1Container, @NonNull LinearLayout step2Container,
      @NonNull MaterialCheckBox tosCheck, @NonNull TextInputEditText usernameInput,
      @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.backToStep1 = backToStep1;
    this.confirmInput = confirmInput;
    this.confirmLayout = confirmLayout;
    this.contentRoot = contentRoot;
    this.createButton = createButton;
    this.displayInput = displayInput;
    this.displayLayout = displayLayout;
    this.errorText = errorText;
    this.loadingOverlay = loadingOverlay;
    this.nextButton = nextButton;
    this.novaCaptcha = novaCaptcha;
    this.otpInput = otpInput;
    this.otpLayout = otpLayout;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.personalInput = personalInput;
    this.personalLayout = personalLayout;
    this.privacyCheck = privacyCheck;
    this.sendCodeButton = sendCodeButton;
    this.step1Container = step1Container;
    this.step2Container = step2Container;
    this.tosCheck = tosCheck;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root object that bind received, not a new tree.
    return rootView;
  }

  @NonNull
  public static ActivitySignupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is inflated with no parent to build layout params from and
    // is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, even when attaching, so the parent only supplies layout params and
    // the attach happens through addView below.
    View root = inflater.inflate(R.layout.activity_signup, parent, false);
    // When attachToParent is true, parent must be non-null, or parent.addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // An inflated tree goes through the same checks as one bound directly, so a layout missing a
    // view fails at inflate time rather than on first use.
    return bind(root);
  }

  @NonNull
  public static ActivitySignupBinding bind(@NonNull View rootView) {
    // Written before each lookup, so after a break it still holds the id of the view that was not
    // found.
    int id;
    // The labeled block lets each failed lookup jump straight to the exception code below it; only
    // a complete set of views reaches the return inside the block.
    missingId: {
      id = R.id.backToStep1;
      // Lookups run in a fixed alphabetical order and stop at the first miss, so when several
      // views are absent, only the earliest one in this order is reported.
      TextView backToStep1 = ViewBindings.findChildViewById(rootView, id);
      if (backToStep1 == null) {
        break missingId;
      }

      id = R.id.confirmInput;
      TextInputEditText confirmInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmInput == null) {
        break missingId;
      }

      id = R.id.confirmLayout;
      TextInputLayout confirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmLayout == null) {
        break missingId;
      }

      id = R.id.contentRoot;
      LinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentRoot == null) {
        break missingId;
      }

      id = R.id.createButton;
      MaterialButton createButton = ViewBindings.findChildViewById(rootView, id);
      if (createButton == null) {
        break missingId;
      }

      id = R.id.displayInput;
      TextInputEditText displayInput = ViewBindings.findChildViewById(rootView, id);
      if (displayInput == null) {
        break missingId;
      }

      id = R.id.displayLayout;
      TextInputLayout displayLayout = ViewBindings.findChildViewById(rootView, id);
      if (displayLayout == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      // Taken as a plain View, because only the nested binding below needs to look inside it.
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      // The overlay's inner views are resolved by LoadingScreenBinding.bind, which runs before the
      // lookups that follow here.
      LoadingScreenBinding binding_loadingOverlay = LoadingScreenBinding.bind(loadingOverlay);

      id = R.id.nextButton;
      MaterialButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.novaCaptcha;
      // findChildViewById returns an unchecked generic, so a view of another class under this id
      // fails with ClassCastException on this assignment rather than coming back as null.
      NovaCaptchaView novaCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (novaCaptcha == null) {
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

      id = R.id.personalInput;
      TextInputEditText personalInput = ViewBindings.findChildViewById(rootView, id);
      if (personalInput == null) {
        break missingId;
      }

      id = R.id.personalLayout;
      TextInputLayout personalLayout = ViewBindings.findChildViewById(rootView, id);
      if (personalLayout == null) {
        break missingId;
      }

      id = R.id.privacyCheck;
      MaterialCheckBox privacyCheck = ViewBindings.findChildViewById(rootView, id);
      if (privacyCheck == null) {
        break missingId;
      }

      id = R.id.sendCodeButton;
      MaterialButton sendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeButton == null) {
        break missingId;
      }

      id = R.id.step1Container;
      LinearLayout step1Container = ViewBindings.findChildViewById(rootView, id);
      if (step1Container == null) {
        break missingId;
      }

      id = R.id.step2Container;
      LinearLayout step2Container = ViewBindings.findChildViewById(rootView, id);
      if (step2Container == null) {
        break missingId;
      }

      id = R.id.tosCheck;
      MaterialCheckBox tosCheck = ViewBindings.findChildViewById(rootView, id);
      if (tosCheck == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // This cast makes a root that is not a LinearLayout throw ClassCastException, even when
      // every id was found.
      return new ActivitySignupBinding((LinearLayout) rootView, backToStep1, confirmInput,
          confirmLayout, contentRoot, createButton, displayInput, displayLayout, errorText,
          binding_loadingOverlay, nextButton, novaCaptcha, otpInput, otpLayout, passwordInput,
          passwordLayout, personalInput, personalLayout, privacyCheck, sendCodeButton,
          step1Container, step2Container, tosCheck, usernameInput, usernameLayout);
    }
    // Converts the numeric id into its resource name, e.g. "com.ralledor.mail:id/otpInput", so the
    // error names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException marks a missing view; for example, if step2Container is absent, every
    // lookup through step1Container succeeds, id is left as R.id.step2Container and the message
    // ends with that id's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

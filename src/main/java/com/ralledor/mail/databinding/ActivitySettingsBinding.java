/*
 * Binds the activity_settings layout: inflate creates it from XML, bind finds each required child
 * by id, and the resulting object holds every view as a public final field of its exact widget
 * type, such as TextInputEditText, MaterialSwitch or MaterialAutoCompleteTextView. Both inflate
 * overloads end in bind, so a binding built either way has passed the same checks. Lookup stops at
 * the first absent id and throws a NullPointerException carrying that id's resource name, so a
 * returned binding never holds a null field. The loading overlay is kept as a nested
 * LoadingScreenBinding.
 */
package com.ralledor.mail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralledor.mail.R;

/**
 * With only a private constructor, bind is the single place that decides which views an instance
 * holds, and no field can be reassigned afterwards.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Must be a LinearLayout: bind casts its argument to that type only after all child lookups
   * pass, so a wrong root type surfaces as a ClassCastException, not as the missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aboutVersion;

  @NonNull
  public final TextView accountEmail;

  @NonNull
  public final ImageView avatarPreview;

  @NonNull
  public final MaterialButton changePasswordButton;

  @NonNull
  public final MaterialButton changePhotoButton;

  @NonNull
  public final TextInputEditText confirmPasswordInput;

  @NonNull
  public final TextInputEditText currentPasswordInput;

  @NonNull
  public final TextInputEditText displayNameInput;

  /**
   * Looked up by its own id, separately from intervalLayout; bind does not check that this input
   * sits inside that layout.
   */
  @NonNull
  public final MaterialAutoCompleteTextView intervalInput;

  @NonNull
  public final TextInputLayout intervalLayout;

  /**
   * A binding, not a view; the overlay's children are found by LoadingScreenBinding.bind against
   * the overlay root rather than against this layout's root.
   */
  @NonNull
  public final LoadingScreenBinding loadingOverlay;

  @NonNull
  public final TextInputEditText newPasswordInput;

  @NonNull
  public final MaterialSwitch notifEnabledSwitch;

  @NonNull
  public final MaterialSwitch notifPreviewSwitch;

  @NonNull
  public final MaterialSwitch notifSoundSwitch;

  @NonNull
  public final TextView notifStatus;

  @NonNull
  public final MaterialSwitch notifVibrateSwitch;

  @NonNull
  public final TextView passwordStatus;

  @NonNull
  public final TextInputEditText personalEmailInput;

  @NonNull
  public final TextView photoStatus;

  @NonNull
  public final MaterialButton saveProfileButton;

  @NonNull
  public final TextView saveStatus;

  @NonNull
  public final MaterialSwitch sfxSwitch;

  @NonNull
  public final MaterialButton testNotifButton;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView aboutVersion,
      @NonNull TextView accountEmail, @NonNull ImageView avatarPreview,
      @NonNull MaterialButton changePasswordButton, @NonNull MaterialButton changePhotoButton,
      @NonNull TextInputEditText confirmPasswordInput,
      @NonNull TextInputEditText currentPasswordInput, @NonNull TextInputEditText displayNameInput,
      @NonNull MaterialAutoCompleteTextView intervalInput, @NonNull TextInputLayout intervalLayout,
      @NonNull LoadingScreenBinding loadingOverlay, @NonNull TextInputEditText newPasswordInput,
      @NonNull MaterialSwitch notifEnabledSwitch, @NonNull MaterialSwitch notifPreviewSwitch,
      @NonNull MaterialSwitch notifSoundSwitch, @NonNull TextView notifStatus,
      @NonNull MaterialSwitch notifVibrateSwitch, @NonNull TextView passwordStatus,
      @NonNull TextInputEditText personalEmailInput, @NonNull TextView photoStatus,
      @NonNull MaterialButton saveProfileButton, @NonNull TextView saveStatus,
      @NonNull MaterialSwitch sfxSwitch, @NonNull MaterialButton testNotifButton,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.aboutVersion = aboutVersion;
    this.accountEmail = accountEmail;
    this.avatarPreview = avatarPreview;
    this.changePasswordButton = changePasswordButton;
    this.changePhotoButton = changePhotoButton;
    this.confirmPasswordInput = confirmPasswordInput;
    this.currentPasswordInput = currentPasswordInput;
    this.displayNameInput = displayNameInput;
    this.intervalInput = intervalInput;
    this.intervalLayout = intervalLayout;
    this.loadingOverlay = loadingOverlay;
    this.newPasswordInput = newPasswordInput;
    this.notifEnabledSwitch = notifEnabledSwitch;
    this.notifPreviewSwitch = notifPreviewSwitch;
    this.notifSoundSwitch = notifSoundSwitch;
    this.notifStatus = notifStatus;
    this.notifVibrateSwitch = notifVibrateSwitch;
    this.passwordStatus = passwordStatus;
    this.personalEmailInput = personalEmailInput;
    this.photoStatus = photoStatus;
    this.saveProfileButton = saveProfileButton;
    this.saveStatus = saveStatus;
    this.sfxSwitch = sfxSwitch;
    this.testNotifButton = testNotifButton;
    this.toolbar = toolbar;
  }

  /**
   * ViewBinding only requires a View here; the narrower LinearLayout return type spares callers a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, so the inflater has no container to
   * build the root's layout parameters for.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded: attaching inside the inflater would make it return parent
    // instead of the layout root, and bind needs the layout root both to find its children and to
    // cast to LinearLayout.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView, so callers passing
    // true must also pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds all the required ids. Because views are checked in a
   * fixed order, only the first missing one is reported even when several are absent. For example,
   * with both sfxSwitch and toolbar gone, the error names sfxSwitch, since toolbar is never looked
   * up.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // A break leaves id at the last value written, so this assignment ahead of each lookup is
      // what ties the error message to the right view.
      id = R.id.aboutVersion;
      TextView aboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (aboutVersion == null) {
        break missingId;
      }

      id = R.id.accountEmail;
      TextView accountEmail = ViewBindings.findChildViewById(rootView, id);
      if (accountEmail == null) {
        break missingId;
      }

      id = R.id.avatarPreview;
      ImageView avatarPreview = ViewBindings.findChildViewById(rootView, id);
      if (avatarPreview == null) {
        break missingId;
      }

      id = R.id.changePasswordButton;
      MaterialButton changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.changePhotoButton;
      MaterialButton changePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (changePhotoButton == null) {
        break missingId;
      }

      id = R.id.confirmPasswordInput;
      TextInputEditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.currentPasswordInput;
      TextInputEditText currentPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (currentPasswordInput == null) {
        break missingId;
      }

      id = R.id.displayNameInput;
      TextInputEditText displayNameInput = ViewBindings.findChildViewById(rootView, id);
      if (displayNameInput == null) {
        break missingId;
      }

      id = R.id.intervalInput;
      MaterialAutoCompleteTextView intervalInput = ViewBindings.findChildViewById(rootView, id);
      if (intervalInput == null) {
        break missingId;
      }

      id = R.id.intervalLayout;
      TextInputLayout intervalLayout = ViewBindings.findChildViewById(rootView, id);
      if (intervalLayout == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      // Fetched as a plain View and wrapped by LoadingScreenBinding.bind right after the null
      // check, so the overlay is bound before the remaining lookups run, and an exception from
      // that call stops bind there.
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      LoadingScreenBinding binding_loadingOverlay = LoadingScreenBinding.bind(loadingOverlay);

      id = R.id.newPasswordInput;
      TextInputEditText newPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordInput == null) {
        break missingId;
      }

      id = R.id.notifEnabledSwitch;
      MaterialSwitch notifEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notifEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.notifPreviewSwitch;
      MaterialSwitch notifPreviewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notifPreviewSwitch == null) {
        break missingId;
      }

      id = R.id.notifSoundSwitch;
      MaterialSwitch notifSoundSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notifSoundSwitch == null) {
        break missingId;
      }

      id = R.id.notifStatus;
      TextView notifStatus = ViewBindings.findChildViewById(rootView, id);
      if (notifStatus == null) {
        break missingId;
      }

      id = R.id.notifVibrateSwitch;
      MaterialSwitch notifVibrateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notifVibrateSwitch == null) {
        break missingId;
      }

      id = R.id.passwordStatus;
      TextView passwordStatus = ViewBindings.findChildViewById(rootView, id);
      if (passwordStatus == null) {
        break missingId;
      }

      id = R.id.personalEmailInput;
      TextInputEditText personalEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (personalEmailInput == null) {
        break missingId;
      }

      id = R.id.photoStatus;
      TextView photoStatus = ViewBindings.findChildViewById(rootView, id);
      if (photoStatus == null) {
        break missingId;
      }

      id = R.id.saveProfileButton;
      MaterialButton saveProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (saveProfileButton == null) {
        break missingId;
      }

      id = R.id.saveStatus;
      TextView saveStatus = ViewBindings.findChildViewById(rootView, id);
      if (saveStatus == null) {
        break missingId;
      }

      id = R.id.sfxSwitch;
      MaterialSwitch sfxSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sfxSwitch == null) {
        break missingId;
      }

      id = R.id.testNotifButton;
      MaterialButton testNotifButton = ViewBindings.findChildViewById(rootView, id);
      if (testNotifButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list exactly; several neighbours
      // share a type, such as the TextInputEditText inputs and the MaterialSwitch switches, so a
      // swap would still compile but bind the wrong views.
      return new ActivitySettingsBinding((LinearLayout) rootView, aboutVersion, accountEmail,
          avatarPreview, changePasswordButton, changePhotoButton, confirmPasswordInput,
          currentPasswordInput, displayNameInput, intervalInput, intervalLayout,
          binding_loadingOverlay, newPasswordInput, notifEnabledSwitch, notifPreviewSwitch,
          notifSoundSwitch, notifStatus, notifVibrateSwitch, passwordStatus, personalEmailInput,
          photoStatus, saveProfileButton, saveStatus, sfxSwitch, testNotifButton, toolbar);
    }
    // Turns the numeric id into its full resource name, in the form package:id/name. For example,
    // a missing toolbar reads "com.ralledor.mail:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break; the id named is the first required view that the root's
    // subtree lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

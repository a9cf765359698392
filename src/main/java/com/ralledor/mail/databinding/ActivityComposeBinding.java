/*
 * Gives typed, non-null access to the views of the compose screen layout. A caller either inflates
 * the layout through one of the inflate methods or hands an existing view tree to bind, and both
 * routes end in bind. bind looks up each required view by id and builds the binding only after
 * every one has been found. Recipient rows, chip groups, inputs, the toolbar and the progress
 * views are then read from public fields, the root comes from getRoot, and the included loading
 * overlay is reached through its own nested binding.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.ralledor.mail.R;
import com.ralledor.mail.TopProgressView;

/**
 * Every field is final and set once in the private constructor, so a binding keeps pointing at the
 * views of the tree it was built from.
 */
public final class ActivityComposeBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind fills it with the view it was given, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachButton;

  @NonNull
  public final ChipGroup attachChips;

  @NonNull
  public final LinearLayout attachRow;

  @NonNull
  public final TextView attachSummary;

  @NonNull
  public final ChipGroup bccChips;

  @NonNull
  public final AppCompatEditText bccInput;

  @NonNull
  public final LinearLayout bccRow;

  @NonNull
  public final AppCompatEditText bodyInput;

  @NonNull
  public final TextView ccBccToggle;

  @NonNull
  public final ChipGroup ccChips;

  @NonNull
  public final View ccDivider;

  @NonNull
  public final AppCompatEditText ccInput;

  @NonNull
  public final LinearLayout ccRow;

  @NonNull
  public final TextView errorText;

  /**
   * Holds a nested binding for the included loading screen rather than a plain view, so that
   * layout's children are reached as fields of loadingOverlay.
   */
  @NonNull
  public final LoadingScreenBinding loadingOverlay;

  @NonNull
  public final LinearLayout recipientCard;

  @NonNull
  public final MaterialButton sendButton;

  @NonNull
  public final AppCompatEditText subjectInput;

  @NonNull
  public final ChipGroup toChips;

  @NonNull
  public final AppCompatEditText toInput;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TopProgressView topProgress;

  private ActivityComposeBinding(@NonNull LinearLayout rootView, @NonNull ImageView attachButton,
      @NonNull ChipGroup attachChips, @NonNull LinearLayout attachRow,
      @NonNull TextView attachSummary, @NonNull ChipGroup bccChips,
      @NonNull AppCompatEditText bccInput, @NonNull LinearLayout bccRow,
      @NonNull AppCompatEditText bodyInput, @NonNull TextView ccBccToggle,
      @NonNull ChipGroup ccChips, @NonNull View ccDivider, @NonNull AppCompatEditText ccInput,
      @NonNull LinearLayout ccRow, @NonNull TextView errorText,
      @NonNull LoadingScreenBinding loadingOverlay, @NonNull LinearLayout recipientCard,
      @NonNull MaterialButton sendButton, @NonNull AppCompatEditText subjectInput,
      @NonNull ChipGroup toChips, @NonNull AppCompatEditText toInput,
      @NonNull MaterialToolbar toolbar, @NonNull TopProgressView topProgress) {
    this.rootView = rootView;
    this.attachButton = attachButton;
    this.attachChips = attachChips;
    this.attachRow = attachRow;
    this.attachSummary = attachSummary;
    this.bccChips = bccChips;
    this.bccInput = bccInput;
    this.bccRow = bccRow;
    this.bodyInput = bodyInput;
    this.ccBccToggle = ccBccToggle;
    this.ccChips = ccChips;
    this.ccDivider = ccDivider;
    this.ccInput = ccInput;
    this.ccRow = ccRow;
    this.errorText = errorText;
    this.loadingOverlay = loadingOverlay;
    this.recipientCard = recipientCard;
    this.sendButton = sendButton;
    this.subjectInput = subjectInput;
    this.toChips = toChips;
    this.toInput = toInput;
    this.toolbar = toolbar;
    this.topProgress = topProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view bind received, which is the freshly inflated root when the binding
    // came from inflate.
    return rootView;
  }

  @NonNull
  public static ActivityComposeBinding inflate(@NonNull LayoutInflater layoutInflater) {
    // Uses no parent and no attachment, so the root gets no layout params from a container and the
    // caller must place getRoot() itself.
    return inflate(layoutInflater, null, false);
  }

  @NonNull
  public static ActivityComposeBinding inflate(@NonNull LayoutInflater layoutInflater,
      @Nullable ViewGroup viewGroup, boolean attachToRoot) {
    // The layout is always inflated unattached, because inflating with attach set would return the
    // parent instead of the layout's root. A non-null viewGroup still lends its layout params to
    // the root, and attaching is done by hand below, so bind always receives the layout's own
    // root.
    View root = layoutInflater.inflate(R.layout.activity_compose, viewGroup, false);
    // With attachToRoot true, viewGroup must not be null, since addView is called on it directly.
    if (attachToRoot) {
      viewGroup.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComposeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.attachButton;
      // findChildViewById searches only below rootView, never rootView itself, and returns null
      // rather than throwing when the id is absent.
      ImageView attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.attachChips;
      ChipGroup attachChips = ViewBindings.findChildViewById(rootView, id);
      if (attachChips == null) {
        break missingId;
      }

      id = R.id.attachRow;
      LinearLayout attachRow = ViewBindings.findChildViewById(rootView, id);
      if (attachRow == null) {
        break missingId;
      }

      id = R.id.attachSummary;
      TextView attachSummary = ViewBindings.findChildViewById(rootView, id);
      if (attachSummary == null) {
        break missingId;
      }

      id = R.id.bccChips;
      ChipGroup bccChips = ViewBindings.findChildViewById(rootView, id);
      if (bccChips == null) {
        break missingId;
      }

      id = R.id.bccInput;
      AppCompatEditText bccInput = ViewBindings.findChildViewById(rootView, id);
      if (bccInput == null) {
        break missingId;
      }

      id = R.id.bccRow;
      LinearLayout bccRow = ViewBindings.findChildViewById(rootView, id);
      if (bccRow == null) {
        break missingId;
      }

      id = R.id.bodyInput;
      AppCompatEditText bodyInput = ViewBindings.findChildViewById(rootView, id);
      if (bodyInput == null) {
        break missingId;
      }

      id = R.id.ccBccToggle;
      TextView ccBccToggle = ViewBindings.findChildViewById(rootView, id);
      if (ccBccToggle == null) {
        break missingId;
      }

      id = R.id.ccChips;
      ChipGroup ccChips = ViewBindings.findChildViewById(rootView, id);
      if (ccChips == null) {
        break missingId;
      }

      id = R.id.ccDivider;
      View ccDivider = ViewBindings.findChildViewById(rootView, id);
      if (ccDivider == null) {
        break missingId;
      }

      id = R.id.ccInput;
      AppCompatEditText ccInput = ViewBindings.findChildViewById(rootView, id);
      if (ccInput == null) {
        break missingId;
      }

      id = R.id.ccRow;
      LinearLayout ccRow = ViewBindings.findChildViewById(rootView, id);
      if (ccRow == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      // The overlay is first found as a plain View so its presence can be checked like the others
      // before its own binding is built.
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      // Any exception from the nested bind passes straight out of this method, before the
      // remaining lookups run.
      LoadingScreenBinding binding_loadingOverlay = LoadingScreenBinding.bind(loadingOverlay);

      id = R.id.recipientCard;
      LinearLayout recipientCard = ViewBindings.findChildViewById(rootView, id);
      if (recipientCard == null) {
        break missingId;
      }

      id = R.id.sendButton;
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.subjectInput;
      AppCompatEditText subjectInput = ViewBindings.findChildViewById(rootView, id);
      if (subjectInput == null) {
        break missingId;
      }

      id = R.id.toChips;
      ChipGroup toChips = ViewBindings.findChildViewById(rootView, id);
      if (toChips == null) {
        break missingId;
      }

      id = R.id.toInput;
      AppCompatEditText toInput = ViewBindings.findChildViewById(rootView, id);
      if (toInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topProgress;
      TopProgressView topProgress = ViewBindings.findChildViewById(rootView, id);
      if (topProgress == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a tree whose root is another type fails with
      // ClassCastException even though every child was found.
      return new ActivityComposeBinding((LinearLayout) rootView, attachButton, attachChips,
          attachRow, attachSummary, bccChips, bccInput, bccRow, bodyInput, ccBccToggle, ccChips,
          ccDivider, ccInput, ccRow, errorText, binding_loadingOverlay, recipientCard, sendButton,
          subjectInput, toChips, toInput, toolbar, topProgress);
    }
    // With id set to R.id.toInput, the message reads "Missing required view with ID:
    // com.ralledor.mail:id/toInput".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, which keeps the @NonNull
    // contract of bind; getResourceName turns the int id into the package:type/name form.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

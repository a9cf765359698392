/*
 * Wraps the activity_message layout and exposes each named view in it as a public final field of
 * its exact widget type, so an activity reaches them without repeated lookups. Both inflate
 * overloads build the view tree and then hand its root to bind, and bind can also be called
 * directly on a tree inflated elsewhere. bind resolves every required id under the root and stops
 * with a NullPointerException naming the first id it cannot find, so a returned binding never
 * holds a null view. The loading overlay is held as a nested LoadingScreenBinding rather than as a
 * raw view.
 */
package com.ralledor.mail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.ralledor.mail.R;

/**
 * Instances come only from bind, through the private constructor, so each field is set once and
 * keeps the view found for it at bind time.
 */
public final class ActivityMessageBinding implements ViewBinding {
  /**
   * Outermost view of the layout; bind casts whatever view it received to LinearLayout, so a root
   * of another type fails with a ClassCastException after every child lookup has already
   * succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachmentList;

  @NonNull
  public final LinearLayout badgeRow;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final TextView detailCc;

  @NonNull
  public final TextView detailDate;

  @NonNull
  public final TextView detailFrom;

  @NonNull
  public final TextView detailId;

  @NonNull
  public final TextView detailMime;

  @NonNull
  public final TextView detailTo;

  @NonNull
  public final LinearLayout detailsSection;

  @NonNull
  public final TextView detailsToggle;

  @NonNull
  public final MaterialButton forwardButton;

  @NonNull
  public final TextView headerAvatar;

  @NonNull
  public final AppCompatImageView headerAvatarImg;

  @NonNull
  public final ScrollView headerScroll;

  /**
   * Held as a nested binding: bind finds the overlay's root by id and passes it to
   * LoadingScreenBinding.bind, so the overlay's own children are reached through this object.
   */
  @NonNull
  public final LoadingScreenBinding loadingOverlay;

  @NonNull
  public final TextView messageSender;

  @NonNull
  public final TextView messageSubject;

  @NonNull
  public final TextView messageTime;

  @NonNull
  public final MaterialButton replyButton;

  @NonNull
  public final LinearLayout threadList;

  @NonNull
  public final ScrollView threadScroll;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WebView webBody;

  private ActivityMessageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachmentList, @NonNull LinearLayout badgeRow,
      @NonNull MaterialButton deleteButton, @NonNull TextView detailCc,
      @NonNull TextView detailDate, @NonNull TextView detailFrom, @NonNull TextView detailId,
      @NonNull TextView detailMime, @NonNull TextView detailTo,
      @NonNull LinearLayout detailsSection, @NonNull TextView detailsToggle,
      @NonNull MaterialButton forwardButton, @NonNull TextView headerAvatar,
      @NonNull AppCompatImageView headerAvatarImg, @NonNull ScrollView headerScroll,
      @NonNull LoadingScreenBinding loadingOverlay, @NonNull TextView messageSender,
      @NonNull TextView messageSubject, @NonNull TextView messageTime,
      @NonNull MaterialButton replyButton, @NonNull LinearLayout threadList,
      @NonNull ScrollView threadScroll, @NonNull MaterialToolbar toolbar, @NonNull WebView webBody) {
    this.rootView = rootView;
    this.attachmentList = attachmentList;
    this.badgeRow = badgeRow;
    this.deleteButton = deleteButton;
    this.detailCc = detailCc;
    this.detailDate = detailDate;
    this.detailFrom = detailFrom;
    this.detailId = detailId;
    this.detailMime = detailMime;
    this.detailTo = detailTo;
    this.detailsSection = detailsSection;
    this.detailsToggle = detailsToggle;
    this.forwardButton = forwardButton;
    this.headerAvatar = headerAvatar;
    this.headerAvatarImg = headerAvatarImg;
    this.headerScroll = headerScroll;
    this.loadingOverlay = loadingOverlay;
    this.messageSender = messageSender;
    this.messageSubject = messageSubject;
    this.messageTime = messageTime;
    this.replyButton = replyButton;
    this.threadList = threadList;
    this.threadScroll = threadScroll;
    this.toolbar = toolbar;
    this.webBody = webBody;
  }

  /**
   * Returns the same view bind received, narrowed to LinearLayout, for callers that need the
   * layout's top view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout parameters from the XML have
   * no container to be resolved against.
   */
  @NonNull
  public static ActivityMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded: parent is passed only so the inflater builds layout
    // parameters that fit it, and attaching here would make the inflater return parent instead of
    // the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_message, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required ids one at a time in a fixed order; the first lookup that returns null
   * leaves the labeled block with id still holding that lookup's id. For example, if badgeRow is
   * absent, attachmentList was found, id equals R.id.badgeRow, and no later view is looked up.
   */
  @NonNull
  public static ActivityMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is assigned before each lookup, not after, so a break reports the view that was
      // actually missing.
      id = R.id.attachmentList;
      LinearLayout attachmentList = ViewBindings.findChildViewById(rootView, id);
      if (attachmentList == null) {
        break missingId;
      }

      id = R.id.badgeRow;
      LinearLayout badgeRow = ViewBindings.findChildViewById(rootView, id);
      if (badgeRow == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.detailCc;
      TextView detailCc = ViewBindings.findChildViewById(rootView, id);
      if (detailCc == null) {
        break missingId;
      }

      id = R.id.detailDate;
      TextView detailDate = ViewBindings.findChildViewById(rootView, id);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detailFrom;
      TextView detailFrom = ViewBindings.findChildViewById(rootView, id);
      if (detailFrom == null) {
        break missingId;
      }

      id = R.id.detailId;
      TextView detailId = ViewBindings.findChildViewById(rootView, id);
      if (detailId == null) {
        break missingId;
      }

      id = R.id.detailMime;
      TextView detailMime = ViewBindings.findChildViewById(rootView, id);
      if (detailMime == null) {
        break missingId;
      }

      id = R.id.detailTo;
      TextView detailTo = ViewBindings.findChildViewById(rootView, id);
      if (detailTo == null) {
        break missingId;
      }

      id = R.id.detailsSection;
      LinearLayout detailsSection = ViewBindings.findChildViewById(rootView, id);
      if (detailsSection == null) {
        break missingId;
      }

      id = R.id.detailsToggle;
      TextView detailsToggle = ViewBindings.findChildViewById(rootView, id);
      if (detailsToggle == null) {
        break missingId;
      }

      id = R.id.forwardButton;
      MaterialButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.headerAvatar;
      TextView headerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (headerAvatar == null) {
        break missingId;
      }

      id = R.id.headerAvatarImg;
      AppCompatImageView headerAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (headerAvatarImg == null) {
        break missingId;
      }

      id = R.id.headerScroll;
      ScrollView headerScroll = ViewBindings.findChildViewById(rootView, id);
      if (headerScroll == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      // Typed as a plain View because only the overlay's root is needed here; its inner views are
      // resolved by LoadingScreenBinding.bind, which runs only once this lookup has succeeded.
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      LoadingScreenBinding binding_loadingOverlay = LoadingScreenBinding.bind(loadingOverlay);

      id = R.id.messageSender;
      TextView messageSender = ViewBindings.findChildViewById(rootView, id);
      if (messageSender == null) {
        break missingId;
      }

      id = R.id.messageSubject;
      TextView messageSubject = ViewBindings.findChildViewById(rootView, id);
      if (messageSubject == null) {
        break missingId;
      }

      id = R.id.messageTime;
      TextView messageTime = ViewBindings.findChildViewById(rootView, id);
      if (messageTime == null) {
        break missingId;
      }

      id = R.id.replyButton;
      MaterialButton replyButton = ViewBindings.findChildViewById(rootView, id);
      if (replyButton == null) {
        break missingId;
      }

      id = R.id.threadList;
      LinearLayout threadList = ViewBindings.findChildViewById(rootView, id);
      if (threadList == null) {
        break missingId;
      }

      id = R.id.threadScroll;
      ScrollView threadScroll = ViewBindings.findChildViewById(rootView, id);
      if (threadScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webBody;
      WebView webBody = ViewBindings.findChildViewById(rootView, id);
      if (webBody == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view, so the constructor never receives
      // null.
      return new ActivityMessageBinding((LinearLayout) rootView, attachmentList, badgeRow,
          deleteButton, detailCc, detailDate, detailFrom, detailId, detailMime, detailTo,
          detailsSection, detailsToggle, forwardButton, headerAvatar, headerAvatarImg, headerScroll,
          binding_loadingOverlay, messageSender, messageSubject, messageTime, replyButton,
          threadList, threadScroll, toolbar, webBody);
    }
    // getResourceName returns the full name, so a missing webBody gives "Missing required view
    // with ID: com.ralledor.mail:id/webBody".
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks any required id therefore fails here, at bind time, instead of when a
    // field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

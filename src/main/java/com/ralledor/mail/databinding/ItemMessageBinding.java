/*
 * Binds the message-list row R.layout.item_message to typed fields for its text views, icons,
 * selection check box and unread marker. Rows come either from inflate, which builds the tree and
 * hands it to bind, or from bind called on an existing tree. bind finds the eleven child views in
 * a fixed order and throws on the first one missing, so a returned binding holds all of them.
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

import com.google.android.material.checkbox.MaterialCheckBox;
import com.ralledor.mail.R;

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachIcon;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView messageTime;

  @NonNull
  public final TextView preview;

  @NonNull
  public final ImageView secureBadge;

  @NonNull
  public final MaterialCheckBox selectCheck;

  @NonNull
  public final TextView senderName;

  @NonNull
  public final ImageView starButton;

  @NonNull
  public final TextView subject;

  @NonNull
  public final TextView threadBadge;

  /**
   * Typed only as View, so callers can change things like its visibility or background, but cannot
   * set text or images on it through this field.
   */
  @NonNull
  public final View unreadDot;

  /**
   * Arguments come in the same order in which bind looks the views up; several are TextView or
   * ImageView, so swapping two would compile and silently cross the fields.
   */
  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull ImageView attachIcon,
      @NonNull TextView avatar, @NonNull TextView messageTime, @NonNull TextView preview,
      @NonNull ImageView secureBadge, @NonNull MaterialCheckBox selectCheck,
      @NonNull TextView senderName, @NonNull ImageView starButton, @NonNull TextView subject,
      @NonNull TextView threadBadge, @NonNull View unreadDot) {
    this.rootView = rootView;
    this.attachIcon = attachIcon;
    this.avatar = avatar;
    this.messageTime = messageTime;
    this.preview = preview;
    this.secureBadge = secureBadge;
    this.selectCheck = selectCheck;
    this.senderName = senderName;
    this.starButton = starButton;
    this.subject = subject;
    this.threadBadge = threadBadge;
    this.unreadDot = unreadDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches with addView only when asked; a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it names the view that was missing.
    int id;
    missingId: {
      // The order here decides which view is reported when several are absent: attachIcon is
      // checked first and unreadDot last.
      id = R.id.attachIcon;
      ImageView attachIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachIcon == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.messageTime;
      TextView messageTime = ViewBindings.findChildViewById(rootView, id);
      if (messageTime == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.secureBadge;
      ImageView secureBadge = ViewBindings.findChildViewById(rootView, id);
      if (secureBadge == null) {
        break missingId;
      }

      id = R.id.selectCheck;
      MaterialCheckBox selectCheck = ViewBindings.findChildViewById(rootView, id);
      if (selectCheck == null) {
        break missingId;
      }

      id = R.id.senderName;
      TextView senderName = ViewBindings.findChildViewById(rootView, id);
      if (senderName == null) {
        break missingId;
      }

      id = R.id.starButton;
      ImageView starButton = ViewBindings.findChildViewById(rootView, id);
      if (starButton == null) {
        break missingId;
      }

      id = R.id.subject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.threadBadge;
      TextView threadBadge = ViewBindings.findChildViewById(rootView, id);
      if (threadBadge == null) {
        break missingId;
      }

      id = R.id.unreadDot;
      // Looked up as a plain View, so any view class under this id passes.
      View unreadDot = ViewBindings.findChildViewById(rootView, id);
      if (unreadDot == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemMessageBinding((LinearLayout) rootView, attachIcon, avatar, messageTime,
          preview, secureBadge, selectCheck, senderName, starButton, subject, threadBadge,
          unreadDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if only threadBadge is missing, the nine lookups before it succeed, id stays
    // R.id.threadBadge, unreadDot is never looked up, and the message ends with threadBadge's
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

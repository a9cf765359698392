/*
 * Binds a row layout holding two text views, an attachment name and a size, to typed fields.
 * inflate builds R.layout.item_attachment and passes it to bind, which looks for attName and then
 * attSize under the root and throws naming the first one that is missing.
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

import com.ralledor.mail.R;

public final class ItemAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attName;

  @NonNull
  public final TextView attSize;

  private ItemAttachmentBinding(@NonNull LinearLayout rootView, @NonNull TextView attName,
      @NonNull TextView attSize) {
    this.rootView = rootView;
    this.attName = attName;
    this.attSize = attSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent only for layout params; the row is attached through addView and
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAttachmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.attName;
      TextView attName = ViewBindings.findChildViewById(rootView, id);
      if (attName == null) {
        break missingId;
      }

      id = R.id.attSize;
      TextView attSize = ViewBindings.findChildViewById(rootView, id);
      if (attSize == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top view is another type throws
      // ClassCastException here.
      return new ItemAttachmentBinding((LinearLayout) rootView, attName, attSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, with attName present but attSize absent, id is left at R.id.attSize and the
    // message ends with that id's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

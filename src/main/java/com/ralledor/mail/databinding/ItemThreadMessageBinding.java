/*
 * Binds a LinearLayout-rooted row of four text views from R.layout.item_thread_message to typed
 * fields. Callers get it through inflate, which builds the tree and passes it on, or through bind
 * on a tree they already hold. bind looks the four views up in a fixed order and throws at the
 * first one absent, naming its resource.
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

public final class ItemThreadMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView threadAvatar;

  @NonNull
  public final TextView threadPreview;

  @NonNull
  public final TextView threadSender;

  @NonNull
  public final TextView threadTime;

  /**
   * All four arguments are TextView, given in the same order that bind finds them, so a swap
   * compiles and silently crosses the fields.
   */
  private ItemThreadMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView threadAvatar, @NonNull TextView threadPreview,
      @NonNull TextView threadSender, @NonNull TextView threadTime) {
    this.rootView = rootView;
    this.threadAvatar = threadAvatar;
    this.threadPreview = threadPreview;
    this.threadSender = threadSender;
    this.threadTime = threadTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThreadMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThreadMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, using the parent only for layout params; addView is done separately, and
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_thread_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThreadMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The check order threadAvatar, threadPreview, threadSender, threadTime decides which id a
      // failure reports when several views are missing.
      id = R.id.threadAvatar;
      TextView threadAvatar = ViewBindings.findChildViewById(rootView, id);
      if (threadAvatar == null) {
        break missingId;
      }

      id = R.id.threadPreview;
      TextView threadPreview = ViewBindings.findChildViewById(rootView, id);
      if (threadPreview == null) {
        break missingId;
      }

      id = R.id.threadSender;
      TextView threadSender = ViewBindings.findChildViewById(rootView, id);
      if (threadSender == null) {
        break missingId;
      }

      id = R.id.threadTime;
      TextView threadTime = ViewBindings.findChildViewById(rootView, id);
      if (threadTime == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout, even after all four
      // lookups succeed.
      return new ItemThreadMessageBinding((LinearLayout) rootView, threadAvatar, threadPreview,
          threadSender, threadTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, with threadTime absent, the first three lookups succeed, id stays
    // R.id.threadTime, and the exception message ends with its resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

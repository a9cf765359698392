/*
 * Binds the view_selection_bar layout: a LinearLayout root that is also exposed as selectionBar,
 * five ImageView actions for archive, delete, read, spam and star, and a TextView for the count.
 * The inflate overloads create the layout and pass it to bind, which finds each child by id in a
 * fixed order and builds an object whose fields are all final. bind can also bind a view inflated
 * elsewhere. If any child is missing, no object is built and the call throws instead.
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

import com.ralledor.mail.R;

public final class ViewSelectionBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView selArchive;

  @NonNull
  public final ImageView selDelete;

  @NonNull
  public final ImageView selRead;

  @NonNull
  public final ImageView selSpam;

  @NonNull
  public final ImageView selStar;

  /**
   * This is the same object as rootView, since bind assigns the cast root to both.
   */
  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView selectionCount;

  private ViewSelectionBarBinding(@NonNull LinearLayout rootView, @NonNull ImageView selArchive,
      @NonNull ImageView selDelete, @NonNull ImageView selRead, @NonNull ImageView selSpam,
      @NonNull ImageView selStar, @NonNull LinearLayout selectionBar,
      @NonNull TextView selectionCount) {
    this.rootView = rootView;
    this.selArchive = selArchive;
    this.selDelete = selDelete;
    this.selRead = selRead;
    this.selSpam = selSpam;
    this.selStar = selStar;
    this.selectionBar = selectionBar;
    this.selectionCount = selectionCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelectionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelectionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params to the inflater. Attaching happens below when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_selection_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelectionBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // The first null lookup breaks out with id still set to its entry. For example, if selSpam is
    // missing, the archive, delete and read lookups have already succeeded and the exception names
    // R.id.selSpam.
    missingId: {
      id = R.id.selArchive;
      ImageView selArchive = ViewBindings.findChildViewById(rootView, id);
      if (selArchive == null) {
        break missingId;
      }

      id = R.id.selDelete;
      ImageView selDelete = ViewBindings.findChildViewById(rootView, id);
      if (selDelete == null) {
        break missingId;
      }

      id = R.id.selRead;
      ImageView selRead = ViewBindings.findChildViewById(rootView, id);
      if (selRead == null) {
        break missingId;
      }

      id = R.id.selSpam;
      ImageView selSpam = ViewBindings.findChildViewById(rootView, id);
      if (selSpam == null) {
        break missingId;
      }

      id = R.id.selStar;
      ImageView selStar = ViewBindings.findChildViewById(rootView, id);
      if (selStar == null) {
        break missingId;
      }

      // The root is used directly as selectionBar rather than looked up, so a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout selectionBar = (LinearLayout) rootView;

      id = R.id.selectionCount;
      TextView selectionCount = ViewBindings.findChildViewById(rootView, id);
      if (selectionCount == null) {
        break missingId;
      }

      return new ViewSelectionBarBinding((LinearLayout) rootView, selArchive, selDelete, selRead,
          selSpam, selStar, selectionBar, selectionCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

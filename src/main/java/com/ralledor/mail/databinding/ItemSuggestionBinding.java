/*
 * Binds a suggestion row, a LinearLayout holding a name text view and an email text view, to typed
 * fields. inflate builds R.layout.item_suggestion and forwards it to bind, which checks
 * suggestEmail before suggestName and throws naming the first one missing.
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

public final class ItemSuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView suggestEmail;

  @NonNull
  public final TextView suggestName;

  /**
   * The email view comes before the name in this argument list; both are TextView, so swapping
   * them would compile and cross the two fields.
   */
  private ItemSuggestionBinding(@NonNull LinearLayout rootView, @NonNull TextView suggestEmail,
      @NonNull TextView suggestName) {
    this.rootView = rootView;
    this.suggestEmail = suggestEmail;
    this.suggestName = suggestName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the row is inflated without parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs the same lookups as a direct bind, so a layout missing either view fails at inflate
    // time.
    return bind(root);
  }

  @NonNull
  public static ItemSuggestionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.suggestEmail;
      TextView suggestEmail = ViewBindings.findChildViewById(rootView, id);
      if (suggestEmail == null) {
        break missingId;
      }

      id = R.id.suggestName;
      TextView suggestName = ViewBindings.findChildViewById(rootView, id);
      if (suggestName == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, otherwise it throws ClassCastException.
      return new ItemSuggestionBinding((LinearLayout) rootView, suggestEmail, suggestName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the nav_header layout, a LinearLayout root holding the account text, the account domain
 * text and the logo image, to typed final fields. The inflate overloads create the layout and pass
 * its root to bind, which looks up the three children by id and builds the object. Callers then
 * read the views from the fields and the root from getRoot().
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

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navAccount;

  @NonNull
  public final TextView navAccountDomain;

  @NonNull
  public final ImageView navLogo;

  private NavHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView navAccount,
      @NonNull TextView navAccountDomain, @NonNull ImageView navLogo) {
    this.rootView = rootView;
    this.navAccount = navAccount;
    this.navAccountDomain = navAccountDomain;
    this.navLogo = navLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when a parent is given, so the parent only supplies layout params.
    // The addView below attaches the view, which needs a non-null parent.
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // The lookups stop at the first child not found. If navLogo is absent, id is R.id.navLogo when
    // the break happens, and the thrown message names it.
    missingId: {
      id = R.id.navAccount;
      TextView navAccount = ViewBindings.findChildViewById(rootView, id);
      if (navAccount == null) {
        break missingId;
      }

      id = R.id.navAccountDomain;
      TextView navAccountDomain = ViewBindings.findChildViewById(rootView, id);
      if (navAccountDomain == null) {
        break missingId;
      }

      id = R.id.navLogo;
      ImageView navLogo = ViewBindings.findChildViewById(rootView, id);
      if (navLogo == null) {
        break missingId;
      }

      // Casting the root means a root view other than a LinearLayout throws ClassCastException,
      // even after all three children are found.
      return new NavHeaderBinding((LinearLayout) rootView, navAccount, navAccountDomain, navLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

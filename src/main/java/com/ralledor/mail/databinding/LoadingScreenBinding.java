/*
 * Wraps the views of the loading_screen layout so callers reach its logo, message, ring, spinner,
 * title and starfield through typed final fields instead of repeated id lookups. Either inflate
 * overload builds the layout and hands its root to bind, which finds each child by id and calls
 * the private constructor. bind can also be called on a view inflated elsewhere. The root
 * FrameLayout serves both as getRoot() and as the loadingScreen field.
 */
package com.ralledor.mail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.ralledor.mail.R;
import com.ralledor.mail.StarfieldView;

public final class LoadingScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView loadingLogo;

  @NonNull
  public final TextView loadingMessage;

  @NonNull
  public final View loadingRing;

  /**
   * This is the same object as rootView, since bind assigns the cast root to both.
   */
  @NonNull
  public final FrameLayout loadingScreen;

  @NonNull
  public final CircularProgressIndicator loadingSpinner;

  @NonNull
  public final TextView loadingTitle;

  @NonNull
  public final StarfieldView starfield;

  private LoadingScreenBinding(@NonNull FrameLayout rootView, @NonNull ImageView loadingLogo,
      @NonNull TextView loadingMessage, @NonNull View loadingRing,
      @NonNull FrameLayout loadingScreen, @NonNull CircularProgressIndicator loadingSpinner,
      @NonNull TextView loadingTitle, @NonNull StarfieldView starfield) {
    this.rootView = rootView;
    this.loadingLogo = loadingLogo;
    this.loadingMessage = loadingMessage;
    this.loadingRing = loadingRing;
    this.loadingScreen = loadingScreen;
    this.loadingSpinner = loadingSpinner;
    this.loadingTitle = loadingTitle;
    this.starfield = starfield;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, parent only lets the inflater build layout params and the view is
    // not added. Adding happens below only when asked, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.loading_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // The lookups run in a fixed order, and the first one that returns null breaks out. For
    // example, if loadingTitle is absent, id still holds R.id.loadingTitle and that name goes into
    // the exception.
    missingId: {
      id = R.id.loadingLogo;
      ImageView loadingLogo = ViewBindings.findChildViewById(rootView, id);
      if (loadingLogo == null) {
        break missingId;
      }

      id = R.id.loadingMessage;
      TextView loadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (loadingMessage == null) {
        break missingId;
      }

      id = R.id.loadingRing;
      View loadingRing = ViewBindings.findChildViewById(rootView, id);
      if (loadingRing == null) {
        break missingId;
      }

      // The root is taken as the loadingScreen view rather than looked up, so a root that is not a
      // FrameLayout throws ClassCastException here.
      FrameLayout loadingScreen = (FrameLayout) rootView;

      id = R.id.loadingSpinner;
      CircularProgressIndicator loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.loadingTitle;
      TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingTitle == null) {
        break missingId;
      }

      id = R.id.starfield;
      StarfieldView starfield = ViewBindings.findChildViewById(rootView, id);
      if (starfield == null) {
        break missingId;
      }

      return new LoadingScreenBinding((FrameLayout) rootView, loadingLogo, loadingMessage,
          loadingRing, loadingScreen, loadingSpinner, loadingTitle, starfield);
    }
    // This is reached only through a break, after a lookup came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

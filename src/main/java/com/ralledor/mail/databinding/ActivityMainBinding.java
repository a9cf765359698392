/*
 * Binds the main layout, whose FrameLayout root has one required view, an included loading screen
 * exposed through a nested LoadingScreenBinding; both inflate methods lead into bind.
 */
package com.ralledor.mail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralledor.mail.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LoadingScreenBinding loadingScreen;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LoadingScreenBinding loadingScreen) {
    this.rootView = rootView;
    this.loadingScreen = loadingScreen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater layoutInflater) {
    return inflate(layoutInflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater layoutInflater,
      @Nullable ViewGroup viewGroup, boolean attachToParent) {
    // Inflated unattached so bind receives the FrameLayout root; a true attachToParent needs a
    // non-null viewGroup.
    View root = layoutInflater.inflate(R.layout.activity_main, viewGroup, false);
    if (attachToParent) {
      viewGroup.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the required view that is missing.
    int id;
    missingId: {
      id = R.id.loadingScreen;
      View loadingScreen = ViewBindings.findChildViewById(rootView, id);
      if (loadingScreen == null) {
        break missingId;
      }
      LoadingScreenBinding binding_loadingScreen = LoadingScreenBinding.bind(loadingScreen);

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, binding_loadingScreen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With a single lookup, the message can only name the loadingScreen id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

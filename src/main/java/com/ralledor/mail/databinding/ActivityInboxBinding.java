/*
 * Binds the inbox layout, whose root is a drawer, to typed fields for the message list, its empty
 * state, the search bar, the compose button, the navigation view, the toolbar and the progress
 * views. Both inflate methods lead into bind. bind checks each required view by id in a fixed
 * order and throws with that id's resource name on the first one it cannot find. The included
 * loading overlay and selection bar are wrapped in nested bindings of their own, so their inner
 * views are reached through those bindings.
 */
package com.ralledor.mail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ralledor.mail.R;
import com.ralledor.mail.TopProgressView;

public final class ActivityInboxBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton composeButton;

  /**
   * Refers to the same object as rootView, because bind passes the root itself for both
   * constructor arguments.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LoadingScreenBinding loadingOverlay;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final ImageButton searchClear;

  @NonNull
  public final EditText searchInput;

  /**
   * A nested binding for the included selection bar, built by bind from the view found under the
   * selectionBar id.
   */
  @NonNull
  public final ViewSelectionBarBinding selectionBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TopProgressView topProgress;

  /**
   * Only bind calls this, after every lookup has returned a non-null view.
   */
  private ActivityInboxBinding(@NonNull DrawerLayout rootView,
      @NonNull ExtendedFloatingActionButton composeButton, @NonNull DrawerLayout drawerLayout,
      @NonNull TextView emptyHint, @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle,
      @NonNull LoadingScreenBinding loadingOverlay, @NonNull RecyclerView messageList,
      @NonNull NavigationView navView, @NonNull LinearLayout searchBar,
      @NonNull ImageButton searchClear, @NonNull EditText searchInput,
      @NonNull ViewSelectionBarBinding selectionBar, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar, @NonNull TopProgressView topProgress) {
    this.rootView = rootView;
    this.composeButton = composeButton;
    this.drawerLayout = drawerLayout;
    this.emptyHint = emptyHint;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.loadingOverlay = loadingOverlay;
    this.messageList = messageList;
    this.navView = navView;
    this.searchBar = searchBar;
    this.searchClear = searchClear;
    this.searchInput = searchInput;
    this.selectionBar = selectionBar;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.topProgress = topProgress;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater layoutInflater) {
    return inflate(layoutInflater, null, false);
  }

  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater layoutInflater,
      @Nullable ViewGroup viewGroup, boolean attachToParent) {
    // Inflated unattached so that bind gets the drawer root rather than viewGroup; a non-null
    // viewGroup still supplies the root's layout params.
    View root = layoutInflater.inflate(R.layout.activity_inbox, viewGroup, false);
    // A true attachToParent needs a non-null viewGroup, as addView is called on it directly.
    if (attachToParent) {
      viewGroup.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInboxBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.composeButton;
      ExtendedFloatingActionButton composeButton = ViewBindings.findChildViewById(rootView, id);
      if (composeButton == null) {
        break missingId;
      }

      // The drawer is the root itself, and findChildViewById only searches below rootView, so the
      // drawer is taken by cast and needs no missing check. It is cast only after composeButton
      // was found: a missing button throws NullPointerException first, otherwise a non-drawer root
      // fails here with ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      // Any exception from the nested bind leaves this method at once, so later views are not
      // looked up.
      LoadingScreenBinding binding_loadingOverlay = LoadingScreenBinding.bind(loadingOverlay);

      id = R.id.messageList;
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchClear;
      ImageButton searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      // Found as a plain View first so its absence reports the selectionBar id before the nested
      // binding is built.
      View selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }
      ViewSelectionBarBinding binding_selectionBar = ViewSelectionBarBinding.bind(selectionBar);

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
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

      // This second cast cannot fail, because the same cast has already succeeded above.
      return new ActivityInboxBinding((DrawerLayout) rootView, composeButton, drawerLayout,
          emptyHint, emptyState, emptyTitle, binding_loadingOverlay, messageList, navView,
          searchBar, searchClear, searchInput, binding_selectionBar, swipeRefresh, toolbar,
          topProgress);
    }
    // A missing searchInput gives "Missing required view with ID: com.ralledor.mail:id/searchInput".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

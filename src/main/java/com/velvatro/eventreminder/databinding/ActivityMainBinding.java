/*
 * Binds the main screen's layout, whose root is a ConstraintLayout, to seven typed fields, among
 * them a RecyclerView, a floating action button and the toolbar. inflate builds
 * R.layout.activity_main and passes the root to bind. bind looks up every id and either constructs
 * the binding with all seven set or throws, naming the first id it could not find.
 */
package com.velvatro.eventreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvatro.eventreminder.R;

/**
 * getRoot is typed as ConstraintLayout rather than View, so callers get the root's own type
 * without casting.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final ImageView ivSyncCloud;

  /**
   * Only the RecyclerView reference is kept; nothing in this class sets an adapter or layout
   * manager on it.
   */
  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout toolbarRight;

  @NonNull
  public final TextView tvTrialStatus;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView emptyView,
      @NonNull FloatingActionButton fabAdd, @NonNull ImageView ivSyncCloud,
      @NonNull RecyclerView recycler, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout toolbarRight, @NonNull TextView tvTrialStatus) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.fabAdd = fabAdd;
    this.ivSyncCloud = ivSyncCloud;
    this.recycler = recycler;
    this.toolbar = toolbar;
    this.toolbarRight = toolbarRight;
    this.tvTrialStatus = tvTrialStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach fixed at false so the layout's root comes back, then adds it to parent
   * only on request; attachToParent true with a null parent throws a NullPointerException at
   * addView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in alphabetical order of their names, emptyView first and tvTrialStatus last, so if
   * recycler and toolbar are both absent only recycler is reported.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below, with its id in `id`.
    int id;
    missingId: {
      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.fabAdd;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.ivSyncCloud;
      ImageView ivSyncCloud = ViewBindings.findChildViewById(rootView, id);
      if (ivSyncCloud == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarRight;
      LinearLayout toolbarRight = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRight == null) {
        break missingId;
      }

      id = R.id.tvTrialStatus;
      TextView tvTrialStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTrialStatus == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; a root of any other ViewGroup type fails
      // here with ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, emptyView, fabAdd, ivSyncCloud,
          recycler, toolbar, toolbarRight, tvTrialStatus);
    }
    // The message reads like "Missing required view with ID: com.velvatro.eventreminder:id/recycler".
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so it passes straight out of inflate to its caller, and no binding is created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

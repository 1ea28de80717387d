/*
 * Wraps the activation screen's layout so callers get its thirteen named views as typed fields
 * instead of looking each one up. Both inflate overloads build the tree from
 * R.layout.activity_activation and pass its root to bind. bind finds every required view under
 * that root and calls the private constructor only when all of them are present; otherwise it
 * throws, naming the first view it could not find. After construction the references never change,
 * and getRoot returns the LinearLayout at the top of the tree.
 */
package com.velvatro.eventreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.velvatro.eventreminder.R;

/**
 * Holds only the root and references taken from under it, not the inflater or parent, so a rebuilt
 * view tree needs a fresh binding.
 */
public final class ActivityActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActivate;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnEnter;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final LinearLayout layoutActivated;

  @NonNull
  public final LinearLayout layoutInput;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvMachine;

  @NonNull
  public final TextView tvReactivate;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTrialTip;

  /**
   * Private, so every instance comes from bind with all thirteen views already found; arguments
   * must keep the order used in bind because many neighbouring parameters share a type.
   */
  private ActivityActivationBinding(@NonNull LinearLayout rootView, @NonNull Button btnActivate,
      @NonNull Button btnCopy, @NonNull Button btnEnter, @NonNull TextInputEditText etCode,
      @NonNull LinearLayout layoutActivated, @NonNull LinearLayout layoutInput,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvMachine, @NonNull TextView tvReactivate,
      @NonNull TextView tvStatus, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle,
      @NonNull TextView tvTrialTip) {
    this.rootView = rootView;
    this.btnActivate = btnActivate;
    this.btnCopy = btnCopy;
    this.btnEnter = btnEnter;
    this.etCode = etCode;
    this.layoutActivated = layoutActivated;
    this.layoutInput = layoutInput;
    this.toolbar = toolbar;
    this.tvMachine = tvMachine;
    this.tvReactivate = tvReactivate;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.tvTrialTip = tvTrialTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and false, so the root gets no layout
   * parameters from any parent.
   */
  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater returns the layout's own root rather than the parent, which bind
   * needs; parent still lets the inflater build fitting layout parameters, and addView attaches
   * only on request. attachToParent true with a null parent throws a NullPointerException at
   * addView.
   */
  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in alphabetical order of their names, btnActivate first and tvTrialTip last, so if
   * btnCopy and tvStatus are both absent only btnCopy is named; a view hidden with GONE still
   * counts as present because lookup by id ignores visibility.
   */
  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below, with its id in `id`.
    int id;
    missingId: {
      id = R.id.btnActivate;
      Button btnActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnActivate == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnEnter;
      Button btnEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnEnter == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.layoutActivated;
      LinearLayout layoutActivated = ViewBindings.findChildViewById(rootView, id);
      if (layoutActivated == null) {
        break missingId;
      }

      id = R.id.layoutInput;
      LinearLayout layoutInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvMachine;
      TextView tvMachine = ViewBindings.findChildViewById(rootView, id);
      if (tvMachine == null) {
        break missingId;
      }

      id = R.id.tvReactivate;
      TextView tvReactivate = ViewBindings.findChildViewById(rootView, id);
      if (tvReactivate == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTrialTip;
      TextView tvTrialTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTrialTip == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned views; the cast fails with
      // ClassCastException if the bound tree's root is not a LinearLayout.
      return new ActivityActivationBinding((LinearLayout) rootView, btnActivate, btnCopy, btnEnter,
          etCode, layoutActivated, layoutInput, toolbar, tvMachine, tvReactivate, tvStatus,
          tvSubtitle, tvTitle, tvTrialTip);
    }
    // getResourceName gives "package:type/entry", for example "com.velvatro.eventreminder:id/btnCopy"
    // when btnCopy is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so it passes straight out of inflate to its caller, and no partial binding exists
    // because the constructor never ran.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

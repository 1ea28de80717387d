/*
 * Binds the views of one event list item, whose root is a MaterialCardView, to typed non-null
 * fields. Either inflate creates the item layout and passes it to bind, or a caller binds an
 * existing item view directly. bind looks up each required child in order and throws naming the
 * first missing id; otherwise it builds the binding through the private constructor, which only
 * stores the views.
 */
package com.velvatro.eventreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.velvatro.eventreminder.R;

/**
 * Every field is final and set only by the constructor, so a binding keeps pointing at the same
 * card's views for its whole life.
 */
public final class ItemEventBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnDelete;

  /**
   * chipAdvance, chipNotify and chipSnooze are typed as TextView, while chipGroupInfo is a
   * ChipGroup. The layout elements with those ids must be of these classes or subclasses of them.
   */
  @NonNull
  public final TextView chipAdvance;

  @NonNull
  public final ChipGroup chipGroupInfo;

  @NonNull
  public final TextView chipNotify;

  @NonNull
  public final TextView chipSnooze;

  /**
   * Typed as the platform android.widget.Switch rather than SwitchCompat, so the element with id
   * switchEnabled must be that class or a subclass.
   */
  @NonNull
  public final Switch switchEnabled;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvRepeat;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; only bind calls it, after it has checked every argument for null.
   */
  private ItemEventBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton btnDelete,
      @NonNull TextView chipAdvance, @NonNull ChipGroup chipGroupInfo,
      @NonNull TextView chipNotify, @NonNull TextView chipSnooze, @NonNull Switch switchEnabled,
      @NonNull TextView tvContent, @NonNull TextView tvRepeat, @NonNull TextView tvSyncStatus,
      @NonNull TextView tvTime, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.chipAdvance = chipAdvance;
    this.chipGroupInfo = chipGroupInfo;
    this.chipNotify = chipNotify;
    this.chipSnooze = chipSnooze;
    this.switchEnabled = switchEnabled;
    this.tvContent = tvContent;
    this.tvRepeat = tvRepeat;
    this.tvSyncStatus = tvSyncStatus;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true. Passing a parent with attachToParent
   * false gives the card that parent's layout parameters without adding it.
   */
  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_event, parent, false);
    // Adding after inflation keeps the returned root the card itself, so bind's cast to
    // MaterialCardView holds whether or not the card is attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEventBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // A failed lookup breaks out of this block to the throw below; the success path returns from
    // inside it.
    missingId: {
      // btnDelete is checked first, so an item layout missing both btnDelete and tvTitle reports
      // btnDelete.
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.chipAdvance;
      TextView chipAdvance = ViewBindings.findChildViewById(rootView, id);
      if (chipAdvance == null) {
        break missingId;
      }

      id = R.id.chipGroupInfo;
      ChipGroup chipGroupInfo = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupInfo == null) {
        break missingId;
      }

      id = R.id.chipNotify;
      TextView chipNotify = ViewBindings.findChildViewById(rootView, id);
      if (chipNotify == null) {
        break missingId;
      }

      id = R.id.chipSnooze;
      TextView chipSnooze = ViewBindings.findChildViewById(rootView, id);
      if (chipSnooze == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      Switch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvRepeat;
      TextView tvRepeat = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeat == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView only here, after all lookups, so a root of another
      // type that holds every id fails with ClassCastException.
      return new ItemEventBinding((MaterialCardView) rootView, btnDelete, chipAdvance,
          chipGroupInfo, chipNotify, chipSnooze, switchEnabled, tvContent, tvRepeat, tvSyncStatus,
          tvTime, tvTitle);
    }
    // id holds the id whose lookup returned null, and getResourceName turns it into a readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

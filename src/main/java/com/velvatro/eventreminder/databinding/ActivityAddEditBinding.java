/*
 * Gives the add/edit screen's layout as one object with thirty-eight typed view fields: two
 * buttons, nine check boxes, seven single chips and three chip groups, four text inputs, five
 * linear layouts, a spinner, a toolbar and six text views. The inflate overloads build
 * R.layout.activity_add_edit and pass the root to bind, which resolves every field by id under
 * that root before the private constructor runs. A binding therefore either exists with all
 * references set or is never created. References are final, so code that rebuilds the tree must
 * call inflate or bind again to get fresh ones.
 */
package com.velvatro.eventreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.velvatro.eventreminder.R;

/**
 * The only state is the root and the view references taken from under it; nothing here reads or
 * writes the views' contents, such as check states, chip selection or text, which stays with
 * whoever holds the binding.
 */
public final class ActivityAddEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The views found under btnCancel and btnConfirm must be AppCompatButton or a subclass, or the
   * cast made when bind assigns them fails with ClassCastException.
   */
  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnConfirm;

  /**
   * One of nine required CheckBox references; removing any of these ids from the layout makes
   * every bind of this screen throw, not just the part that uses that box.
   */
  @NonNull
  public final CheckBox checkboxAdvance;

  @NonNull
  public final CheckBox checkboxDingtalk;

  @NonNull
  public final CheckBox checkboxEmail;

  @NonNull
  public final CheckBox checkboxLunar;

  @NonNull
  public final CheckBox checkboxSnooze;

  @NonNull
  public final CheckBox checkboxSyncToServer;

  @NonNull
  public final CheckBox checkboxWebhook;

  @NonNull
  public final CheckBox checkboxWechat;

  @NonNull
  public final CheckBox checkboxWxpusher;

  /**
   * chipFri and the other six Chip fields are held directly alongside the three ChipGroup fields,
   * so a chip can be reached without searching a group, and bind requires every chip as well as
   * every group.
   */
  @NonNull
  public final Chip chipFri;

  @NonNull
  public final ChipGroup chipGroupAdvance;

  @NonNull
  public final ChipGroup chipGroupSnooze;

  @NonNull
  public final ChipGroup chipGroupWeek;

  @NonNull
  public final Chip chipMon;

  @NonNull
  public final Chip chipSat;

  @NonNull
  public final Chip chipSun;

  @NonNull
  public final Chip chipThu;

  @NonNull
  public final Chip chipTue;

  @NonNull
  public final Chip chipWed;

  /**
   * etDay and etDayY are separate required views, so the layout must define both ids; a view
   * hidden with GONE still counts as found because lookup by id ignores visibility.
   */
  @NonNull
  public final EditText etContent;

  @NonNull
  public final EditText etDay;

  @NonNull
  public final EditText etDayY;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final LinearLayout layoutDate;

  @NonNull
  public final LinearLayout layoutMonthDay;

  @NonNull
  public final LinearLayout layoutRepeat;

  @NonNull
  public final LinearLayout layoutTime;

  @NonNull
  public final LinearLayout layoutYear;

  /**
   * Declared as the plain Spinner class, so any Spinner subclass placed under spMonth in the
   * layout binds here too.
   */
  @NonNull
  public final Spinner spMonth;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Like every field here, the six TextView references are set once in the constructor and never
   * reassigned, so a view swapped into the layout at runtime is not seen through the binding,
   * which keeps pointing at the old one.
   */
  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvMonthDayLabel;

  @NonNull
  public final TextView tvMonthDaySuffix;

  @NonNull
  public final TextView tvRepeat;

  @NonNull
  public final TextView tvSyncHint;

  @NonNull
  public final TextView tvTime;

  /**
   * Private, so instances only come from bind with all thirty-eight views found; the parameter
   * order must match the call in bind exactly, because many neighbouring parameters share a type
   * and a swap would still compile but bind the wrong view, for example checkboxEmail receiving
   * the Lunar box.
   */
  private ActivityAddEditBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton btnCancel,
      @NonNull AppCompatButton btnConfirm, @NonNull CheckBox checkboxAdvance,
      @NonNull CheckBox checkboxDingtalk, @NonNull CheckBox checkboxEmail,
      @NonNull CheckBox checkboxLunar, @NonNull CheckBox checkboxSnooze,
      @NonNull CheckBox checkboxSyncToServer, @NonNull CheckBox checkboxWebhook,
      @NonNull CheckBox checkboxWechat, @NonNull CheckBox checkboxWxpusher, @NonNull Chip chipFri,
      @NonNull ChipGroup chipGroupAdvance, @NonNull ChipGroup chipGroupSnooze,
      @NonNull ChipGroup chipGroupWeek, @NonNull Chip chipMon, @NonNull Chip chipSat,
      @NonNull Chip chipSun, @NonNull Chip chipThu, @NonNull Chip chipTue, @NonNull Chip chipWed,
      @NonNull EditText etContent, @NonNull EditText etDay, @NonNull EditText etDayY,
      @NonNull EditText etTitle, @NonNull LinearLayout layoutDate,
      @NonNull LinearLayout layoutMonthDay, @NonNull LinearLayout layoutRepeat,
      @NonNull LinearLayout layoutTime, @NonNull LinearLayout layoutYear, @NonNull Spinner spMonth,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvDate,
      @NonNull TextView tvMonthDayLabel, @NonNull TextView tvMonthDaySuffix,
      @NonNull TextView tvRepeat, @NonNull TextView tvSyncHint, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.checkboxAdvance = checkboxAdvance;
    this.checkboxDingtalk = checkboxDingtalk;
    this.checkboxEmail = checkboxEmail;
    this.checkboxLunar = checkboxLunar;
    this.checkboxSnooze = checkboxSnooze;
    this.checkboxSyncToServer = checkboxSyncToServer;
    this.checkboxWebhook = checkboxWebhook;
    this.checkboxWechat = checkboxWechat;
    this.checkboxWxpusher = checkboxWxpusher;
    this.chipFri = chipFri;
    this.chipGroupAdvance = chipGroupAdvance;
    this.chipGroupSnooze = chipGroupSnooze;
    this.chipGroupWeek = chipGroupWeek;
    this.chipMon = chipMon;
    this.chipSat = chipSat;
    this.chipSun = chipSun;
    this.chipThu = chipThu;
    this.chipTue = chipTue;
    this.chipWed = chipWed;
    this.etContent = etContent;
    this.etDay = etDay;
    this.etDayY = etDayY;
    this.etTitle = etTitle;
    this.layoutDate = layoutDate;
    this.layoutMonthDay = layoutMonthDay;
    this.layoutRepeat = layoutRepeat;
    this.layoutTime = layoutTime;
    this.layoutYear = layoutYear;
    this.spMonth = spMonth;
    this.toolbar = toolbar;
    this.tvDate = tvDate;
    this.tvMonthDayLabel = tvMonthDayLabel;
    this.tvMonthDaySuffix = tvMonthDaySuffix;
    this.tvRepeat = tvRepeat;
    this.tvSyncHint = tvSyncHint;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and false, giving a tree attached to
   * nothing whose root takes no layout parameters from a parent.
   */
  @NonNull
  public static ActivityAddEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attach fixed at false returns the layout's root rather than the parent, which
   * bind needs; parent is still passed so the inflater can create fitting layout parameters, and
   * addView attaches the tree only when asked. attachToParent true with a null parent throws a
   * NullPointerException at addView.
   */
  @NonNull
  public static ActivityAddEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_add_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in alphabetical order of their names, so if chipFri and tvTime are both absent only
   * chipFri is named. Each found view is cast to its field's type, so an id that exists but
   * belongs to another widget class fails with ClassCastException instead of the missing-view
   * message.
   */
  @NonNull
  public static ActivityAddEditBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below, with its id in `id`.
    int id;
    missingId: {
      id = R.id.btnCancel;
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      AppCompatButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.checkboxAdvance;
      CheckBox checkboxAdvance = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAdvance == null) {
        break missingId;
      }

      id = R.id.checkboxDingtalk;
      CheckBox checkboxDingtalk = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDingtalk == null) {
        break missingId;
      }

      id = R.id.checkboxEmail;
      CheckBox checkboxEmail = ViewBindings.findChildViewById(rootView, id);
      if (checkboxEmail == null) {
        break missingId;
      }

      id = R.id.checkboxLunar;
      CheckBox checkboxLunar = ViewBindings.findChildViewById(rootView, id);
      if (checkboxLunar == null) {
        break missingId;
      }

      id = R.id.checkboxSnooze;
      CheckBox checkboxSnooze = ViewBindings.findChildViewById(rootView, id);
      if (checkboxSnooze == null) {
        break missingId;
      }

      id = R.id.checkboxSyncToServer;
      CheckBox checkboxSyncToServer = ViewBindings.findChildViewById(rootView, id);
      if (checkboxSyncToServer == null) {
        break missingId;
      }

      id = R.id.checkboxWebhook;
      CheckBox checkboxWebhook = ViewBindings.findChildViewById(rootView, id);
      if (checkboxWebhook == null) {
        break missingId;
      }

      id = R.id.checkboxWechat;
      CheckBox checkboxWechat = ViewBindings.findChildViewById(rootView, id);
      if (checkboxWechat == null) {
        break missingId;
      }

      id = R.id.checkboxWxpusher;
      CheckBox checkboxWxpusher = ViewBindings.findChildViewById(rootView, id);
      if (checkboxWxpusher == null) {
        break missingId;
      }

      // chipFri comes before chipGroupAdvance and chipMon only because the checks follow name
      // order; reported order says nothing about where views sit on screen.
      id = R.id.chipFri;
      Chip chipFri = ViewBindings.findChildViewById(rootView, id);
      if (chipFri == null) {
        break missingId;
      }

      id = R.id.chipGroupAdvance;
      ChipGroup chipGroupAdvance = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupAdvance == null) {
        break missingId;
      }

      id = R.id.chipGroupSnooze;
      ChipGroup chipGroupSnooze = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupSnooze == null) {
        break missingId;
      }

      id = R.id.chipGroupWeek;
      ChipGroup chipGroupWeek = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupWeek == null) {
        break missingId;
      }

      id = R.id.chipMon;
      Chip chipMon = ViewBindings.findChildViewById(rootView, id);
      if (chipMon == null) {
        break missingId;
      }

      id = R.id.chipSat;
      Chip chipSat = ViewBindings.findChildViewById(rootView, id);
      if (chipSat == null) {
        break missingId;
      }

      id = R.id.chipSun;
      Chip chipSun = ViewBindings.findChildViewById(rootView, id);
      if (chipSun == null) {
        break missingId;
      }

      id = R.id.chipThu;
      Chip chipThu = ViewBindings.findChildViewById(rootView, id);
      if (chipThu == null) {
        break missingId;
      }

      id = R.id.chipTue;
      Chip chipTue = ViewBindings.findChildViewById(rootView, id);
      if (chipTue == null) {
        break missingId;
      }

      id = R.id.chipWed;
      Chip chipWed = ViewBindings.findChildViewById(rootView, id);
      if (chipWed == null) {
        break missingId;
      }

      id = R.id.etContent;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.etDay;
      EditText etDay = ViewBindings.findChildViewById(rootView, id);
      if (etDay == null) {
        break missingId;
      }

      id = R.id.etDayY;
      EditText etDayY = ViewBindings.findChildViewById(rootView, id);
      if (etDayY == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.layoutDate;
      LinearLayout layoutDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutDate == null) {
        break missingId;
      }

      id = R.id.layoutMonthDay;
      LinearLayout layoutMonthDay = ViewBindings.findChildViewById(rootView, id);
      if (layoutMonthDay == null) {
        break missingId;
      }

      id = R.id.layoutRepeat;
      LinearLayout layoutRepeat = ViewBindings.findChildViewById(rootView, id);
      if (layoutRepeat == null) {
        break missingId;
      }

      id = R.id.layoutTime;
      LinearLayout layoutTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutTime == null) {
        break missingId;
      }

      id = R.id.layoutYear;
      LinearLayout layoutYear = ViewBindings.findChildViewById(rootView, id);
      if (layoutYear == null) {
        break missingId;
      }

      id = R.id.spMonth;
      Spinner spMonth = ViewBindings.findChildViewById(rootView, id);
      if (spMonth == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvMonthDayLabel;
      TextView tvMonthDayLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthDayLabel == null) {
        break missingId;
      }

      id = R.id.tvMonthDaySuffix;
      TextView tvMonthDaySuffix = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthDaySuffix == null) {
        break missingId;
      }

      id = R.id.tvRepeat;
      TextView tvRepeat = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeat == null) {
        break missingId;
      }

      id = R.id.tvSyncHint;
      TextView tvSyncHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncHint == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Reached only when all thirty-eight lookups found views; the cast is the last thing that
      // can fail, with ClassCastException when the bound tree's root is some other ViewGroup than
      // LinearLayout.
      return new ActivityAddEditBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          checkboxAdvance, checkboxDingtalk, checkboxEmail, checkboxLunar, checkboxSnooze,
          checkboxSyncToServer, checkboxWebhook, checkboxWechat, checkboxWxpusher, chipFri,
          chipGroupAdvance, chipGroupSnooze, chipGroupWeek, chipMon, chipSat, chipSun, chipThu,
          chipTue, chipWed, etContent, etDay, etDayY, etTitle, layoutDate, layoutMonthDay,
          layoutRepeat, layoutTime, layoutYear, spMonth, toolbar, tvDate, tvMonthDayLabel,
          tvMonthDaySuffix, tvRepeat, tvSyncHint, tvTime);
    }
    // getResourceName yields "package:type/entry", for example "com.velvatro.eventreminder:id/spMonth"
    // when the month spinner is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so it passes straight out of inflate to its caller; no partial binding is left
    // behind because the constructor never ran.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

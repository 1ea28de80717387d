/*
 * Binds the views of the settings layout to typed, non-null fields, so callers can reach them
 * without repeated findViewById calls. A caller either inflates the layout through one of the
 * inflate methods, which always end in bind, or passes an already inflated root straight to bind.
 * bind looks up each required child by id in a fixed order and stops at the first one that is
 * absent, throwing with that id's resource name. Only when every view is found does it call the
 * private constructor, which just stores them. After construction the object holds no other state,
 * and getRoot hands back the root layout to put on screen.
 */
package com.velvatro.eventreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.velvatro.eventreminder.R;

/**
 * Holds one reference for each required child of the settings layout. Every field is final and set
 * once in the constructor, so a binding never changes which views it points at.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy. bind casts the view it is given to LinearLayout only after all
   * lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field holds the descendant whose R.id entry has the same name as the field.
   * bind rejects the root if any such view is missing, so none of these fields can be null.
   */
  @NonNull
  public final AppCompatButton btnExportJson;

  @NonNull
  public final AppCompatButton btnImportJson;

  @NonNull
  public final AppCompatButton btnSaveSettings;

  @NonNull
  public final AppCompatButton btnSrvPush;

  @NonNull
  public final AppCompatButton btnSrvSync;

  @NonNull
  public final AppCompatButton btnSrvTest;

  @NonNull
  public final AppCompatButton btnSrvTokenTest;

  @NonNull
  public final AppCompatButton btnTestDingtalk;

  @NonNull
  public final AppCompatButton btnTestMail;

  @NonNull
  public final AppCompatButton btnTestPushplus;

  @NonNull
  public final AppCompatButton btnTestWecom;

  @NonNull
  public final AppCompatButton btnTestWxpusher;

  /**
   * The text entry fields come next. This class only locates them; reading or writing their
   * contents is left to the code that owns the binding.
   */
  @NonNull
  public final EditText etDingtalkSecret;

  @NonNull
  public final EditText etDingtalkWebhook;

  @NonNull
  public final EditText etMailTo;

  @NonNull
  public final EditText etPushplus;

  @NonNull
  public final EditText etSmtpHost;

  @NonNull
  public final EditText etSmtpPass;

  @NonNull
  public final EditText etSmtpPort;

  @NonNull
  public final EditText etSmtpUser;

  @NonNull
  public final EditText etSrvHost;

  @NonNull
  public final EditText etSrvPass;

  @NonNull
  public final EditText etSrvPort;

  @NonNull
  public final EditText etSrvToken;

  @NonNull
  public final EditText etSrvUser;

  @NonNull
  public final EditText etWecom;

  @NonNull
  public final EditText etWxpusherToken;

  @NonNull
  public final EditText etWxpusherTopics;

  @NonNull
  public final EditText etWxpusherUids;

  /**
   * The switch fields are typed as SwitchCompat, so the layout elements with these ids must be of
   * that class or a subclass.
   */
  @NonNull
  public final SwitchCompat swDingtalkEnable;

  @NonNull
  public final SwitchCompat swMailEnable;

  @NonNull
  public final SwitchCompat swPushplusEnable;

  @NonNull
  public final SwitchCompat swSrvAuto;

  @NonNull
  public final SwitchCompat swSrvAutoPush;

  @NonNull
  public final SwitchCompat swSrvHttps;

  @NonNull
  public final SwitchCompat swSrvRemember;

  @NonNull
  public final SwitchCompat swWecomEnable;

  @NonNull
  public final SwitchCompat swWxpusherEnable;

  /**
   * Found by R.id.toolbar like the rest; it is the only field typed as MaterialToolbar.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Status text views. The binding only locates them and sets no text of its own.
   */
  @NonNull
  public final TextView tvBackupStatus;

  @NonNull
  public final TextView tvSrvAutoPushHint;

  @NonNull
  public final TextView tvSrvStatus;

  @NonNull
  public final TextView tvSyncStats;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The constructor performs no checks of its own and only assigns.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnExportJson, @NonNull AppCompatButton btnImportJson,
      @NonNull AppCompatButton btnSaveSettings, @NonNull AppCompatButton btnSrvPush,
      @NonNull AppCompatButton btnSrvSync, @NonNull AppCompatButton btnSrvTest,
      @NonNull AppCompatButton btnSrvTokenTest, @NonNull AppCompatButton btnTestDingtalk,
      @NonNull AppCompatButton btnTestMail, @NonNull AppCompatButton btnTestPushplus,
      @NonNull AppCompatButton btnTestWecom, @NonNull AppCompatButton btnTestWxpusher,
      @NonNull EditText etDingtalkSecret, @NonNull EditText etDingtalkWebhook,
      @NonNull EditText etMailTo, @NonNull EditText etPushplus, @NonNull EditText etSmtpHost,
      @NonNull EditText etSmtpPass, @NonNull EditText etSmtpPort, @NonNull EditText etSmtpUser,
      @NonNull EditText etSrvHost, @NonNull EditText etSrvPass, @NonNull EditText etSrvPort,
      @NonNull EditText etSrvToken, @NonNull EditText etSrvUser, @NonNull EditText etWecom,
      @NonNull EditText etWxpusherToken, @NonNull EditText etWxpusherTopics,
      @NonNull EditText etWxpusherUids, @NonNull SwitchCompat swDingtalkEnable,
      @NonNull SwitchCompat swMailEnable, @NonNull SwitchCompat swPushplusEnable,
      @NonNull SwitchCompat swSrvAuto, @NonNull SwitchCompat swSrvAutoPush,
      @NonNull SwitchCompat swSrvHttps, @NonNull SwitchCompat swSrvRemember,
      @NonNull SwitchCompat swWecomEnable, @NonNull SwitchCompat swWxpusherEnable,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvBackupStatus,
      @NonNull TextView tvSrvAutoPushHint, @NonNull TextView tvSrvStatus,
      @NonNull TextView tvSyncStats) {
    // The assignment order mirrors the parameter list. Many parameters share a type, so swapping
    // two arguments of the same type, here or at the call in bind, would still compile but bind
    // the wrong views.
    this.rootView = rootView;
    this.btnExportJson = btnExportJson;
    this.btnImportJson = btnImportJson;
    this.btnSaveSettings = btnSaveSettings;
    this.btnSrvPush = btnSrvPush;
    this.btnSrvSync = btnSrvSync;
    this.btnSrvTest = btnSrvTest;
    this.btnSrvTokenTest = btnSrvTokenTest;
    this.btnTestDingtalk = btnTestDingtalk;
    this.btnTestMail = btnTestMail;
    this.btnTestPushplus = btnTestPushplus;
    this.btnTestWecom = btnTestWecom;
    this.btnTestWxpusher = btnTestWxpusher;
    this.etDingtalkSecret = etDingtalkSecret;
    this.etDingtalkWebhook = etDingtalkWebhook;
    this.etMailTo = etMailTo;
    this.etPushplus = etPushplus;
    this.etSmtpHost = etSmtpHost;
    this.etSmtpPass = etSmtpPass;
    this.etSmtpPort = etSmtpPort;
    this.etSmtpUser = etSmtpUser;
    this.etSrvHost = etSrvHost;
    this.etSrvPass = etSrvPass;
    this.etSrvPort = etSrvPort;
    this.etSrvToken = etSrvToken;
    this.etSrvUser = etSrvUser;
    this.etWecom = etWecom;
    this.etWxpusherToken = etWxpusherToken;
    this.etWxpusherTopics = etWxpusherTopics;
    this.etWxpusherUids = etWxpusherUids;
    this.swDingtalkEnable = swDingtalkEnable;
    this.swMailEnable = swMailEnable;
    this.swPushplusEnable = swPushplusEnable;
    this.swSrvAuto = swSrvAuto;
    this.swSrvAutoPush = swSrvAutoPush;
    this.swSrvHttps = swSrvHttps;
    this.swSrvRemember = swSrvRemember;
    this.swWecomEnable = swWecomEnable;
    this.swWxpusherEnable = swWxpusherEnable;
    this.toolbar = toolbar;
    this.tvBackupStatus = tvBackupStatus;
    this.tvSrvAutoPushHint = tvSrvAutoPushHint;
    this.tvSrvStatus = tvSrvStatus;
    this.tvSyncStats = tvSyncStats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container and the caller decides where it goes.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because the root is added to it directly.
   * When attachToParent is false, parent may be null and is used only while inflating.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot set to false returns the layout's own root rather than the
    // parent, which is what bind needs. A non-null parent still supplies layout parameters for
    // that root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching by hand after inflation keeps the returned view the layout root in both cases. For
    // example, inflate(inflater, container, true) adds the root as container's last child and
    // still binds the root, not container.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation never skips bind, so a layout missing any required id fails here with the same
    // exception that bind throws.
    return bind(root);
  }

  /**
   * Works on any already inflated root, including one inflated by other code. The root must be a
   * LinearLayout and must contain every required id among its descendants.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // Each failed check breaks out of this labeled block to the code after it, while the success
    // path returns from inside. The lines after the block therefore run only when a view is
    // missing.
    missingId: {
      id = R.id.btnExportJson;
      // findChildViewById searches the root's children and their subtrees, not the root itself,
      // and returns null when no descendant has the id.
      AppCompatButton btnExportJson = ViewBindings.findChildViewById(rootView, id);
      // Stopping at the first null means later views are never looked up. Because the buttons are
      // checked first, a missing btnExportJson is the one reported even when other views are also
      // absent.
      if (btnExportJson == null) {
        break missingId;
      }

      id = R.id.btnImportJson;
      AppCompatButton btnImportJson = ViewBindings.findChildViewById(rootView, id);
      if (btnImportJson == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      AppCompatButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnSrvPush;
      AppCompatButton btnSrvPush = ViewBindings.findChildViewById(rootView, id);
      if (btnSrvPush == null) {
        break missingId;
      }

      id = R.id.btnSrvSync;
      AppCompatButton btnSrvSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSrvSync == null) {
        break missingId;
      }

      id = R.id.btnSrvTest;
      AppCompatButton btnSrvTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSrvTest == null) {
        break missingId;
      }

      id = R.id.btnSrvTokenTest;
      AppCompatButton btnSrvTokenTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSrvTokenTest == null) {
        break missingId;
      }

      id = R.id.btnTestDingtalk;
      AppCompatButton btnTestDingtalk = ViewBindings.findChildViewById(rootView, id);
      if (btnTestDingtalk == null) {
        break missingId;
      }

      id = R.id.btnTestMail;
      AppCompatButton btnTestMail = ViewBindings.findChildViewById(rootView, id);
      if (btnTestMail == null) {
        break missingId;
      }

      id = R.id.btnTestPushplus;
      AppCompatButton btnTestPushplus = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPushplus == null) {
        break missingId;
      }

      id = R.id.btnTestWecom;
      AppCompatButton btnTestWecom = ViewBindings.findChildViewById(rootView, id);
      if (btnTestWecom == null) {
        break missingId;
      }

      id = R.id.btnTestWxpusher;
      AppCompatButton btnTestWxpusher = ViewBindings.findChildViewById(rootView, id);
      if (btnTestWxpusher == null) {
        break missingId;
      }

      // The text fields are checked only after all twelve button lookups have succeeded.
      id = R.id.etDingtalkSecret;
      EditText etDingtalkSecret = ViewBindings.findChildViewById(rootView, id);
      if (etDingtalkSecret == null) {
        break missingId;
      }

      id = R.id.etDingtalkWebhook;
      EditText etDingtalkWebhook = ViewBindings.findChildViewById(rootView, id);
      if (etDingtalkWebhook == null) {
        break missingId;
      }

      id = R.id.etMailTo;
      EditText etMailTo = ViewBindings.findChildViewById(rootView, id);
      if (etMailTo == null) {
        break missingId;
      }

      id = R.id.etPushplus;
      EditText etPushplus = ViewBindings.findChildViewById(rootView, id);
      if (etPushplus == null) {
        break missingId;
      }

      id = R.id.etSmtpHost;
      EditText etSmtpHost = ViewBindings.findChildViewById(rootView, id);
      if (etSmtpHost == null) {
        break missingId;
      }

      id = R.id.etSmtpPass;
      EditText etSmtpPass = ViewBindings.findChildViewById(rootView, id);
      if (etSmtpPass == null) {
        break missingId;
      }

      // Example: if the layout lacked both etSmtpPort and tvSyncStats, id would hold
      // R.id.etSmtpPort at this break, and the error would name etSmtpPort rather than
      // tvSyncStats.
      id = R.id.etSmtpPort;
      EditText etSmtpPort = ViewBindings.findChildViewById(rootView, id);
      if (etSmtpPort == null) {
        break missingId;
      }

      id = R.id.etSmtpUser;
      EditText etSmtpUser = ViewBindings.findChildViewById(rootView, id);
      if (etSmtpUser == null) {
        break missingId;
      }

      id = R.id.etSrvHost;
      EditText etSrvHost = ViewBindings.findChildViewById(rootView, id);
      if (etSrvHost == null) {
        break missingId;
      }

      id = R.id.etSrvPass;
      EditText etSrvPass = ViewBindings.findChildViewById(rootView, id);
      if (etSrvPass == null) {
        break missingId;
      }

      id = R.id.etSrvPort;
      EditText etSrvPort = ViewBindings.findChildViewById(rootView, id);
      if (etSrvPort == null) {
        break missingId;
      }

      id = R.id.etSrvToken;
      EditText etSrvToken = ViewBindings.findChildViewById(rootView, id);
      if (etSrvToken == null) {
        break missingId;
      }

      id = R.id.etSrvUser;
      EditText etSrvUser = ViewBindings.findChildViewById(rootView, id);
      if (etSrvUser == null) {
        break missingId;
      }

      id = R.id.etWecom;
      EditText etWecom = ViewBindings.findChildViewById(rootView, id);
      if (etWecom == null) {
        break missingId;
      }

      id = R.id.etWxpusherToken;
      EditText etWxpusherToken = ViewBindings.findChildViewById(rootView, id);
      if (etWxpusherToken == null) {
        break missingId;
      }

      id = R.id.etWxpusherTopics;
      EditText etWxpusherTopics = ViewBindings.findChildViewById(rootView, id);
      if (etWxpusherTopics == null) {
        break missingId;
      }

      id = R.id.etWxpusherUids;
      EditText etWxpusherUids = ViewBindings.findChildViewById(rootView, id);
      if (etWxpusherUids == null) {
        break missingId;
      }

      // The result is cast to SwitchCompat as it is assigned. A view that has this id but a
      // different class fails with ClassCastException rather than with the missing-view error.
      id = R.id.swDingtalkEnable;
      SwitchCompat swDingtalkEnable = ViewBindings.findChildViewById(rootView, id);
      if (swDingtalkEnable == null) {
        break missingId;
      }

      id = R.id.swMailEnable;
      SwitchCompat swMailEnable = ViewBindings.findChildViewById(rootView, id);
      if (swMailEnable == null) {
        break missingId;
      }

      id = R.id.swPushplusEnable;
      SwitchCompat swPushplusEnable = ViewBindings.findChildViewById(rootView, id);
      if (swPushplusEnable == null) {
        break missingId;
      }

      id = R.id.swSrvAuto;
      SwitchCompat swSrvAuto = ViewBindings.findChildViewById(rootView, id);
      if (swSrvAuto == null) {
        break missingId;
      }

      id = R.id.swSrvAutoPush;
      SwitchCompat swSrvAutoPush = ViewBindings.findChildViewById(rootView, id);
      if (swSrvAutoPush == null) {
        break missingId;
      }

      id = R.id.swSrvHttps;
      SwitchCompat swSrvHttps = ViewBindings.findChildViewById(rootView, id);
      if (swSrvHttps == null) {
        break missingId;
      }

      id = R.id.swSrvRemember;
      SwitchCompat swSrvRemember = ViewBindings.findChildViewById(rootView, id);
      if (swSrvRemember == null) {
        break missingId;
      }

      id = R.id.swWecomEnable;
      SwitchCompat swWecomEnable = ViewBindings.findChildViewById(rootView, id);
      if (swWecomEnable == null) {
        break missingId;
      }

      id = R.id.swWxpusherEnable;
      SwitchCompat swWxpusherEnable = ViewBindings.findChildViewById(rootView, id);
      if (swWxpusherEnable == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvBackupStatus;
      TextView tvBackupStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupStatus == null) {
        break missingId;
      }

      id = R.id.tvSrvAutoPushHint;
      TextView tvSrvAutoPushHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSrvAutoPushHint == null) {
        break missingId;
      }

      id = R.id.tvSrvStatus;
      TextView tvSrvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSrvStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncStats;
      TextView tvSyncStats = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStats == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast here, so a root of
      // another type that still holds every id fails with ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnExportJson, btnImportJson,
          btnSaveSettings, btnSrvPush, btnSrvSync, btnSrvTest, btnSrvTokenTest, btnTestDingtalk,
          btnTestMail, btnTestPushplus, btnTestWecom, btnTestWxpusher, etDingtalkSecret,
          etDingtalkWebhook, etMailTo, etPushplus, etSmtpHost, etSmtpPass, etSmtpPort, etSmtpUser,
          etSrvHost, etSrvPass, etSrvPort, etSrvToken, etSrvUser, etWecom, etWxpusherToken,
          etWxpusherTopics, etWxpusherUids, swDingtalkEnable, swMailEnable, swPushplusEnable,
          swSrvAuto, swSrvAutoPush, swSrvHttps, swSrvRemember, swWecomEnable, swWxpusherEnable,
          toolbar, tvBackupStatus, tvSrvAutoPushHint, tvSrvStatus, tvSyncStats);
    }
    // id still holds the id of the lookup that returned null. getResourceName turns it into a full
    // package:type/entry name, such as one ending in ":id/etSmtpPort".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning a partial binding means no caller ever receives a binding
    // with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

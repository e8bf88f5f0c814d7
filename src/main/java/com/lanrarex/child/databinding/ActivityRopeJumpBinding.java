/*
 * Binds the rope-jump layout, which holds a camera preview, a pose overlay, a fireworks view,
 * score and settlement panels, and four buttons. inflate builds the tree and passes the root to
 * bind. bind fetches thirty-three children by id in field order, treats the root itself as
 * ropeRootLayout, and hands these thirty-four views plus the root to the private constructor.
 * Because bind is that constructor's only caller, every public field is non-null once an instance
 * exists. The first child that cannot be found aborts binding with a NullPointerException that
 * names its resource.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanrarex.child.FireworksView;
import com.lanrarex.child.PoseOverlayView;
import com.lanrarex.child.AppResources;

public final class ActivityRopeJumpBinding {
  /**
   * Same object as ropeRootLayout; both come from the single root passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field here, it is assigned once in the constructor from the view bind found
   * and is never reassigned.
   */
  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnAction;

  @NonNull
  public final Button btnConfirmSettlement;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnSwitchCam;

  /**
   * FireworksView is an app class. bind only needs a view of that class under the fireworksView
   * id.
   */
  @NonNull
  public final FireworksView fireworksView;

  @NonNull
  public final ImageView ivSettlementPhoto;

  @NonNull
  public final PoseOverlayView poseOverlay;

  @NonNull
  public final PreviewView previewView;

  /**
   * Not looked up by id. bind assigns the root view itself, so this field never fails the
   * missing-view check.
   */
  @NonNull
  public final ConstraintLayout ropeRootLayout;

  @NonNull
  public final LinearLayout scoreCard;

  @NonNull
  public final LinearLayout scoreCountPane;

  /**
   * Declared as plain View, so the lookup accepts any view class under scoreDivider.
   */
  @NonNull
  public final View scoreDivider;

  @NonNull
  public final LinearLayout scoreTimerPane;

  /**
   * The six settlement fields are all found under the same root. bind checks them in a run between
   * scoreTimerPane and topHud.
   */
  @NonNull
  public final LinearLayout settlementBottomCard;

  @NonNull
  public final LinearLayout settlementMetaCol;

  @NonNull
  public final LinearLayout settlementMetricsRow;

  /**
   * Found by id like the other children, unlike ropeRootLayout, which is the root itself.
   */
  @NonNull
  public final ConstraintLayout settlementOverlay;

  @NonNull
  public final LinearLayout settlementTopPill;

  @NonNull
  public final LinearLayout settlementTopTextCol;

  @NonNull
  public final LinearLayout topHud;

  @NonNull
  public final TextView tvBigCountdown;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvSettleBest;

  @NonNull
  public final TextView tvSettleCount;

  @NonNull
  public final TextView tvSettleRecordTag;

  @NonNull
  public final TextView tvSettleSub;

  @NonNull
  public final TextView tvSettleTask;

  @NonNull
  public final TextView tvSettleTime;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTargetHint;

  @NonNull
  public final TextView tvTaskTitle;

  @NonNull
  public final TextView tvTimer;

  /**
   * Parameter order must match the argument list in bind exactly. Ten LinearLayouts and thirteen
   * TextViews share types, so swapping a pair still compiles but wires the wrong view to a field.
   */
  private ActivityRopeJumpBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull Button btnAction,
      @NonNull Button btnConfirmSettlement, @NonNull Button btnExit, @NonNull Button btnSwitchCam,
      @NonNull FireworksView fireworksView, @NonNull ImageView ivSettlementPhoto,
      @NonNull PoseOverlayView poseOverlay, @NonNull PreviewView previewView,
      @NonNull ConstraintLayout ropeRootLayout, @NonNull LinearLayout scoreCard,
      @NonNull LinearLayout scoreCountPane, @NonNull View scoreDivider,
      @NonNull LinearLayout scoreTimerPane, @NonNull LinearLayout settlementBottomCard,
      @NonNull LinearLayout settlementMetaCol, @NonNull LinearLayout settlementMetricsRow,
      @NonNull ConstraintLayout settlementOverlay, @NonNull LinearLayout settlementTopPill,
      @NonNull LinearLayout settlementTopTextCol, @NonNull LinearLayout topHud,
      @NonNull TextView tvBigCountdown, @NonNull TextView tvCount, @NonNull TextView tvSettleBest,
      @NonNull TextView tvSettleCount, @NonNull TextView tvSettleRecordTag,
      @NonNull TextView tvSettleSub, @NonNull TextView tvSettleTask, @NonNull TextView tvSettleTime,
      @NonNull TextView tvSpeed, @NonNull TextView tvStatus, @NonNull TextView tvTargetHint,
      @NonNull TextView tvTaskTitle, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAction = btnAction;
    this.btnConfirmSettlement = btnConfirmSettlement;
    this.btnExit = btnExit;
    this.btnSwitchCam = btnSwitchCam;
    this.fireworksView = fireworksView;
    this.ivSettlementPhoto = ivSettlementPhoto;
    this.poseOverlay = poseOverlay;
    this.previewView = previewView;
    this.ropeRootLayout = ropeRootLayout;
    this.scoreCard = scoreCard;
    this.scoreCountPane = scoreCountPane;
    this.scoreDivider = scoreDivider;
    this.scoreTimerPane = scoreTimerPane;
    this.settlementBottomCard = settlementBottomCard;
    this.settlementMetaCol = settlementMetaCol;
    this.settlementMetricsRow = settlementMetricsRow;
    this.settlementOverlay = settlementOverlay;
    this.settlementTopPill = settlementTopPill;
    this.settlementTopTextCol = settlementTopTextCol;
    this.topHud = topHud;
    this.tvBigCountdown = tvBigCountdown;
    this.tvCount = tvCount;
    this.tvSettleBest = tvSettleBest;
    this.tvSettleCount = tvSettleCount;
    this.tvSettleRecordTag = tvSettleRecordTag;
    this.tvSettleSub = tvSettleSub;
    this.tvSettleTask = tvSettleTask;
    this.tvSettleTime = tvSettleTime;
    this.tvSpeed = tvSpeed;
    this.tvStatus = tvStatus;
    this.tvTargetHint = tvTargetHint;
    this.tvTaskTitle = tvTaskTitle;
    this.tvTimer = tvTimer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRopeJumpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRopeJumpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false here and done by hand below. A true attachToParent with a null parent
    // throws at addView.
    View root = inflater.inflate(AppResources.layout.activity_rope_jump, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRopeJumpBinding bind(@NonNull View rootView) {
    // Any missing view breaks out so its resource name can be reported.
    int id;
    // Lookups follow the field order, so the reported id is the earliest missing one. If tvSpeed
    // and tvTimer are both absent, the break after tvSpeed leaves id at AppResources.id.tvSpeed,
    // and tvTimer is never checked.
    missingId: {
      id = AppResources.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = AppResources.id.btnAction;
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = AppResources.id.btnConfirmSettlement;
      Button btnConfirmSettlement = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmSettlement == null) {
        break missingId;
      }

      id = AppResources.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = AppResources.id.btnSwitchCam;
      Button btnSwitchCam = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCam == null) {
        break missingId;
      }

      id = AppResources.id.fireworksView;
      // The variable's type fixes the expected class, so a view of another class under this id
      // throws ClassCastException instead of the missing-view message.
      FireworksView fireworksView = ViewBindings.findChildViewById(rootView, id);
      if (fireworksView == null) {
        break missingId;
      }

      id = AppResources.id.ivSettlementPhoto;
      ImageView ivSettlementPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivSettlementPhoto == null) {
        break missingId;
      }

      id = AppResources.id.poseOverlay;
      // Same lookup and null check as for the stock widgets; PoseOverlayView only has to be
      // reachable under the poseOverlay id.
      PoseOverlayView poseOverlay = ViewBindings.findChildViewById(rootView, id);
      if (poseOverlay == null) {
        break missingId;
      }

      id = AppResources.id.previewView;
      // CameraX PreviewView, fetched and null-checked like any other child.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // This cast runs only after the first nine lookups succeed. A root that is not a
      // ConstraintLayout throws ClassCastException here, before the later children are checked,
      // and no missing-view message is built.
      ConstraintLayout ropeRootLayout = (ConstraintLayout) rootView;

      id = AppResources.id.scoreCard;
      LinearLayout scoreCard = ViewBindings.findChildViewById(rootView, id);
      if (scoreCard == null) {
        break missingId;
      }

      id = AppResources.id.scoreCountPane;
      LinearLayout scoreCountPane = ViewBindings.findChildViewById(rootView, id);
      if (scoreCountPane == null) {
        break missingId;
      }

      id = AppResources.id.scoreDivider;
      View scoreDivider = ViewBindings.findChildViewById(rootView, id);
      if (scoreDivider == null) {
        break missingId;
      }

      id = AppResources.id.scoreTimerPane;
      LinearLayout scoreTimerPane = ViewBindings.findChildViewById(rootView, id);
      if (scoreTimerPane == null) {
        break missingId;
      }

      id = AppResources.id.settlementBottomCard;
      LinearLayout settlementBottomCard = ViewBindings.findChildViewById(rootView, id);
      if (settlementBottomCard == null) {
        break missingId;
      }

      id = AppResources.id.settlementMetaCol;
      LinearLayout settlementMetaCol = ViewBindings.findChildViewById(rootView, id);
      if (settlementMetaCol == null) {
        break missingId;
      }

      id = AppResources.id.settlementMetricsRow;
      LinearLayout settlementMetricsRow = ViewBindings.findChildViewById(rootView, id);
      if (settlementMetricsRow == null) {
        break missingId;
      }

      id = AppResources.id.settlementOverlay;
      // A ConstraintLayout child, looked up and null-checked the same way as the LinearLayout
      // children around it.
      ConstraintLayout settlementOverlay = ViewBindings.findChildViewById(rootView, id);
      if (settlementOverlay == null) {
        break missingId;
      }

      id = AppResources.id.settlementTopPill;
      LinearLayout settlementTopPill = ViewBindings.findChildViewById(rootView, id);
      if (settlementTopPill == null) {
        break missingId;
      }

      id = AppResources.id.settlementTopTextCol;
      LinearLayout settlementTopTextCol = ViewBindings.findChildViewById(rootView, id);
      if (settlementTopTextCol == null) {
        break missingId;
      }

      id = AppResources.id.topHud;
      LinearLayout topHud = ViewBindings.findChildViewById(rootView, id);
      if (topHud == null) {
        break missingId;
      }

      // From here to tvTimer, thirteen TextView lookups follow, each with the same null check and
      // break.
      id = AppResources.id.tvBigCountdown;
      TextView tvBigCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvBigCountdown == null) {
        break missingId;
      }

      id = AppResources.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = AppResources.id.tvSettleBest;
      TextView tvSettleBest = ViewBindings.findChildViewById(rootView, id);
      if (tvSettleBest == null) {
        break missingId;
      }

      id = AppResources.id.tvSettleCount;
      TextView tvSettleCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSettleCount == null) {
        break missingId;
      }

      id = AppResources.id.tvSettleRecordTag;
      TextView tvSettleRecordTag = ViewBindings.findChildViewById(rootView, id);
      if (tvSettleRecordTag == null) {
        break missingId;
      }

      id = AppResources.id.tvSettleSub;
      TextView tvSettleSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSettleSub == null) {
        break missingId;
      }

      id = AppResources.id.tvSettleTask;
      TextView tvSettleTask = ViewBindings.findChildViewById(rootView, id);
      if (tvSettleTask == null) {
        break missingId;
      }

      id = AppResources.id.tvSettleTime;
      TextView tvSettleTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSettleTime == null) {
        break missingId;
      }

      id = AppResources.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = AppResources.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = AppResources.id.tvTargetHint;
      TextView tvTargetHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetHint == null) {
        break missingId;
      }

      id = AppResources.id.tvTaskTitle;
      TextView tvTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskTitle == null) {
        break missingId;
      }

      // Last lookup. Control reaches the constructor call only if this and every earlier lookup
      // succeeded.
      id = AppResources.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // The root is cast again here for the rootView parameter and is also passed as
      // ropeRootLayout, so getRoot and ropeRootLayout return the same instance.
      return new ActivityRopeJumpBinding((ConstraintLayout) rootView, bottomBar, btnAction,
          btnConfirmSettlement, btnExit, btnSwitchCam, fireworksView, ivSettlementPhoto,
          poseOverlay, previewView, ropeRootLayout, scoreCard, scoreCountPane, scoreDivider,
          scoreTimerPane, settlementBottomCard, settlementMetaCol, settlementMetricsRow,
          settlementOverlay, settlementTopPill, settlementTopTextCol, topHud, tvBigCountdown,
          tvCount, tvSettleBest, tvSettleCount, tvSettleRecordTag, tvSettleSub, tvSettleTask,
          tvSettleTime, tvSpeed, tvStatus, tvTargetHint, tvTaskTitle, tvTimer);
    }
    // Reached only via a break. getResourceName turns the saved int id into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and inflate are not forced to catch
    // it, and a missing view surfaces at runtime.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

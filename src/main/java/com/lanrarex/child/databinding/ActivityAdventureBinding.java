/*
 * Holds direct references to every view of the activity_adventure layout, so callers can use typed
 * fields instead of repeated lookups. A caller either inflates the layout through one of the
 * inflate overloads, which both end in bind, or passes an already inflated root to bind directly.
 * bind resolves each required ID under the root. It stops at the first ID that resolves to null
 * and throws, naming that ID; otherwise it passes all the found views to the private constructor.
 * The resulting object only stores these references, keeps no other state and does not change the
 * views.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrarex.child.BattleStageView;
import com.lanrarex.child.R;

/**
 * Instances come only from bind, because the constructor is private, so every field is non-null
 * once an instance exists.
 */
public final class ActivityAdventureBinding {
  /**
   * The top-level view, kept private and exposed through getRoot; bind casts it to LinearLayout,
   * so a root of any other type fails with ClassCastException there.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the app's own BattleStageView, so the cast in bind throws ClassCastException, not the
   * missing-view message, if the view under this ID is another class.
   */
  @NonNull
  public final BattleStageView advBattleStage;

  @NonNull
  public final LinearLayout advBodySplit;

  @NonNull
  public final LinearLayout advLeftPane;

  @NonNull
  public final LinearLayout advRightPane;

  @NonNull
  public final LinearLayout advTopBar;

  @NonNull
  public final Button btnAdvExit;

  @NonNull
  public final Button btnAdvNextRound;

  @NonNull
  public final Button btnDiffEasy;

  @NonNull
  public final Button btnDiffHard;

  @NonNull
  public final Button btnDiffNormal;

  /**
   * btnOpt0, btnOpt1 and btnOpt2 are three separate fields rather than an array, each bound to its
   * own ID in that order.
   */
  @NonNull
  public final Button btnOpt0;

  @NonNull
  public final Button btnOpt1;

  @NonNull
  public final Button btnOpt2;

  @NonNull
  public final Button btnQuizExplainAsk;

  @NonNull
  public final Button btnQuizExplainSpeak;

  @NonNull
  public final LinearLayout llQuizExplainCard;

  /**
   * pbMonsterHp, pbPetHp and pbSlimeCharge are cast to plain ProgressBar, so a ProgressBar
   * subclass under these IDs is also accepted.
   */
  @NonNull
  public final ProgressBar pbMonsterHp;

  @NonNull
  public final ProgressBar pbPetHp;

  @NonNull
  public final ProgressBar pbSlimeCharge;

  @NonNull
  public final LinearLayout quizCard;

  @NonNull
  public final TextView tvAdvHp;

  @NonNull
  public final TextView tvAdvStatus;

  @NonNull
  public final TextView tvPetHp;

  @NonNull
  public final TextView tvQuizCat;

  @NonNull
  public final TextView tvQuizExplainBody;

  @NonNull
  public final TextView tvQuizExplainTitle;

  @NonNull
  public final TextView tvQuizLevelInfo;

  @NonNull
  public final TextView tvQuizQuestion;

  @NonNull
  public final TextView tvSlimeCharge;

  @NonNull
  public final TextView tvSlimeHpBarLabel;

  /**
   * Takes the root, then the views in the same alphabetical-by-ID order that bind uses. Most
   * parameters share a few types, so two swapped arguments of the same type would still compile
   * and silently mix up fields.
   */
  private ActivityAdventureBinding(@NonNull LinearLayout rootView,
      @NonNull BattleStageView advBattleStage, @NonNull LinearLayout advBodySplit,
      @NonNull LinearLayout advLeftPane, @NonNull LinearLayout advRightPane,
      @NonNull LinearLayout advTopBar, @NonNull Button btnAdvExit,
      @NonNull Button btnAdvNextRound, @NonNull Button btnDiffEasy, @NonNull Button btnDiffHard,
      @NonNull Button btnDiffNormal, @NonNull Button btnOpt0, @NonNull Button btnOpt1,
      @NonNull Button btnOpt2, @NonNull Button btnQuizExplainAsk, @NonNull Button btnQuizExplainSpeak,
      @NonNull LinearLayout llQuizExplainCard, @NonNull ProgressBar pbMonsterHp,
      @NonNull ProgressBar pbPetHp, @NonNull ProgressBar pbSlimeCharge,
      @NonNull LinearLayout quizCard, @NonNull TextView tvAdvHp, @NonNull TextView tvAdvStatus,
      @NonNull TextView tvPetHp, @NonNull TextView tvQuizCat,
      @NonNull TextView tvQuizExplainBody, @NonNull TextView tvQuizExplainTitle,
      @NonNull TextView tvQuizLevelInfo, @NonNull TextView tvQuizQuestion,
      @NonNull TextView tvSlimeCharge, @NonNull TextView tvSlimeHpBarLabel) {
    // Plain assignment with no null checks, because bind has already rejected every null lookup
    // before calling this.
    this.rootView = rootView;
    this.advBattleStage = advBattleStage;
    this.advBodySplit = advBodySplit;
    this.advLeftPane = advLeftPane;
    this.advRightPane = advRightPane;
    this.advTopBar = advTopBar;
    this.btnAdvExit = btnAdvExit;
    this.btnAdvNextRound = btnAdvNextRound;
    this.btnDiffEasy = btnDiffEasy;
    this.btnDiffHard = btnDiffHard;
    this.btnDiffNormal = btnDiffNormal;
    this.btnOpt0 = btnOpt0;
    this.btnOpt1 = btnOpt1;
    this.btnOpt2 = btnOpt2;
    this.btnQuizExplainAsk = btnQuizExplainAsk;
    this.btnQuizExplainSpeak = btnQuizExplainSpeak;
    this.llQuizExplainCard = llQuizExplainCard;
    this.pbMonsterHp = pbMonsterHp;
    this.pbPetHp = pbPetHp;
    this.pbSlimeCharge = pbSlimeCharge;
    this.quizCard = quizCard;
    this.tvAdvHp = tvAdvHp;
    this.tvAdvStatus = tvAdvStatus;
    this.tvPetHp = tvPetHp;
    this.tvQuizCat = tvQuizCat;
    this.tvQuizExplainBody = tvQuizExplainBody;
    this.tvQuizExplainTitle = tvQuizExplainTitle;
    this.tvQuizLevelInfo = tvQuizLevelInfo;
    this.tvQuizQuestion = tvQuizQuestion;
    this.tvSlimeCharge = tvSlimeCharge;
    this.tvSlimeHpBarLabel = tvSlimeHpBarLabel;
  }

  /**
   * Returns the root that bind received, typed as LinearLayout; it is the same object on every
   * call.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to derive layout parameters from, so the root
   * carries none of a parent's layout params.
   */
  @NonNull
  public static ActivityAdventureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityAdventureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches afterwards, so the inflater returns the layout's own root
    // rather than the parent, which is the view bind needs to cast and search.
    View root = inflater.inflate(R.layout.activity_adventure, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if bind then throws, the root stays added to the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds the required IDs, not only on one produced by inflate,
   * but the root itself must be a LinearLayout.
   */
  @NonNull
  public static ActivityAdventureBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block straight to the throw after it, skipping
    // the constructor call; only a complete set of views reaches the return inside.
    missingId: {
      // Lookups run in the constructor's parameter order, so when several views are absent, only
      // the first of them in this sequence is reported.
      id = R.id.advBattleStage;
      BattleStageView advBattleStage = (BattleStageView) ViewBindings.findChildViewById(rootView, id);
      if (advBattleStage == null) {
        break missingId;
      }

      id = R.id.advBodySplit;
      LinearLayout advBodySplit = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (advBodySplit == null) {
        break missingId;
      }

      id = R.id.advLeftPane;
      LinearLayout advLeftPane = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (advLeftPane == null) {
        break missingId;
      }

      id = R.id.advRightPane;
      LinearLayout advRightPane = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (advRightPane == null) {
        break missingId;
      }

      id = R.id.advTopBar;
      LinearLayout advTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (advTopBar == null) {
        break missingId;
      }

      id = R.id.btnAdvExit;
      Button btnAdvExit = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAdvExit == null) {
        break missingId;
      }

      id = R.id.btnAdvNextRound;
      Button btnAdvNextRound = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAdvNextRound == null) {
        break missingId;
      }

      id = R.id.btnDiffEasy;
      Button btnDiffEasy = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnDiffEasy == null) {
        break missingId;
      }

      id = R.id.btnDiffHard;
      Button btnDiffHard = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnDiffHard == null) {
        break missingId;
      }

      id = R.id.btnDiffNormal;
      Button btnDiffNormal = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnDiffNormal == null) {
        break missingId;
      }

      id = R.id.btnOpt0;
      Button btnOpt0 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnOpt0 == null) {
        break missingId;
      }

      id = R.id.btnOpt1;
      Button btnOpt1 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnOpt1 == null) {
        break missingId;
      }

      id = R.id.btnOpt2;
      Button btnOpt2 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnOpt2 == null) {
        break missingId;
      }

      id = R.id.btnQuizExplainAsk;
      Button btnQuizExplainAsk = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnQuizExplainAsk == null) {
        break missingId;
      }

      id = R.id.btnQuizExplainSpeak;
      Button btnQuizExplainSpeak = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnQuizExplainSpeak == null) {
        break missingId;
      }

      id = R.id.llQuizExplainCard;
      LinearLayout llQuizExplainCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llQuizExplainCard == null) {
        break missingId;
      }

      id = R.id.pbMonsterHp;
      ProgressBar pbMonsterHp = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbMonsterHp == null) {
        break missingId;
      }

      id = R.id.pbPetHp;
      ProgressBar pbPetHp = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbPetHp == null) {
        break missingId;
      }

      id = R.id.pbSlimeCharge;
      ProgressBar pbSlimeCharge = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbSlimeCharge == null) {
        break missingId;
      }

      id = R.id.quizCard;
      LinearLayout quizCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (quizCard == null) {
        break missingId;
      }

      id = R.id.tvAdvHp;
      TextView tvAdvHp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAdvHp == null) {
        break missingId;
      }

      id = R.id.tvAdvStatus;
      TextView tvAdvStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAdvStatus == null) {
        break missingId;
      }

      id = R.id.tvPetHp;
      TextView tvPetHp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPetHp == null) {
        break missingId;
      }

      id = R.id.tvQuizCat;
      TextView tvQuizCat = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvQuizCat == null) {
        break missingId;
      }

      id = R.id.tvQuizExplainBody;
      TextView tvQuizExplainBody = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvQuizExplainBody == null) {
        break missingId;
      }

      id = R.id.tvQuizExplainTitle;
      TextView tvQuizExplainTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvQuizExplainTitle == null) {
        break missingId;
      }

      id = R.id.tvQuizLevelInfo;
      TextView tvQuizLevelInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvQuizLevelInfo == null) {
        break missingId;
      }

      id = R.id.tvQuizQuestion;
      TextView tvQuizQuestion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvQuizQuestion == null) {
        break missingId;
      }

      id = R.id.tvSlimeCharge;
      TextView tvSlimeCharge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSlimeCharge == null) {
        break missingId;
      }

      // Last lookup. If it succeeds, id still holds this ID but is no longer read.
      id = R.id.tvSlimeHpBarLabel;
      TextView tvSlimeHpBarLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSlimeHpBarLabel == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all lookups succeed, so a missing view is
      // reported before a wrong root type would be.
      return new ActivityAdventureBinding((LinearLayout) rootView, advBattleStage, advBodySplit,
          advLeftPane, advRightPane, advTopBar, btnAdvExit, btnAdvNextRound, btnDiffEasy,
          btnDiffHard, btnDiffNormal, btnOpt0, btnOpt1, btnOpt2, btnQuizExplainAsk,
          btnQuizExplainSpeak, llQuizExplainCard, pbMonsterHp, pbPetHp, pbSlimeCharge, quizCard,
          tvAdvHp, tvAdvStatus, tvPetHp, tvQuizCat, tvQuizExplainBody, tvQuizExplainTitle,
          tvQuizLevelInfo, tvQuizQuestion, tvSlimeCharge, tvSlimeHpBarLabel);
    }
    // id still holds the ID whose lookup returned null, and getResourceName turns it into the full
    // resource name, for example one ending in id/tvPetHp when that view is the first absent one.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

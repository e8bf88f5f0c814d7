/*
 * Holds direct, non-null references to every required view of the main activity layout, so callers
 * read a field instead of searching the view tree again. Either inflate overload builds the tree
 * from AppResources.layout.activity_main and passes its root to bind, or a caller hands an already
 * inflated root straight to bind. bind looks up sixty ids in a fixed order, stops at the first
 * lookup that returns null, and throws a NullPointerException naming that id. Only when all sixty
 * are present does it call the private constructor, so every binding object is complete and its
 * final fields never change afterwards.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.AppResources;
import com.lanrarex.child.PetStageView;
import com.lanrarex.child.SpeciesThumbView;

/**
 * Instances can only come from bind, because the constructor is private, so every public field of
 * any instance was null-checked before the object was built.
 */
public final class ActivityMainBinding {
    /**
     * The layout root, kept private and exposed through getRoot. bind casts its argument to
     * FrameLayout only when it constructs the binding, so a root of another class fails with
     * ClassCastException only after all child lookups have succeeded.
     */
    private final FrameLayout rootView;
    /**
     * First id that bind checks; if the layout lacks it, the exception names appContainer and none
     * of the other fifty-nine views is looked up.
     */
    public final LinearLayout appContainer;
    public final LinearLayout avatarChip;
    /**
     * Eleven action buttons, btnCheckinHistory through btnUndo, are declared together, and bind
     * checks them in this same order right after avatarChip.
     */
    public final Button btnCheckinHistory;
    public final Button btnDoLogin;
    public final Button btnLoginUpdate;
    public final Button btnLogout;
    public final Button btnMute;
    public final Button btnPetChat;
    public final Button btnPetEncourage;
    public final Button btnPetFact;
    public final Button btnRenamePet;
    public final Button btnSpeak;
    public final Button btnUndo;
    public final LinearLayout discoverCardsContainer;
    public final ScrollView discoverScroll;
    public final LinearLayout discoverSection;
    /**
     * bind checks etLoginPass before etLoginUser, so when both ids are absent only etLoginPass is
     * reported.
     */
    public final EditText etLoginPass;
    public final EditText etLoginUser;
    public final LinearLayout homeLeftPane;
    public final LinearLayout homeRightPane;
    public final LinearLayout homeSection;
    /**
     * Typed as the app's own SpeciesThumbView. bind casts the found view to this class, so the
     * layout must declare that class or a subclass for the id; anything else throws
     * ClassCastException instead of the missing-view error.
     */
    public final SpeciesThumbView ivHeaderAvatar;
    public final SpeciesThumbView ivLoginSavedAvatar;
    public final LinearLayout layoutSavedAccountPicker;
    public final LinearLayout llPetAiBar;
    public final ScrollView loginContainer;
    public final LinearLayout loginFormPane;
    public final LinearLayout loginHeroPane;
    /**
     * loginPetPreview and petStageView share the PetStageView class but come from separate ids, so
     * they are two distinct view instances.
     */
    public final PetStageView loginPetPreview;
    public final LinearLayout loginSplitRow;
    public final LinearLayout loginTopBar;
    public final ScrollView mainScroll;
    /**
     * Comes from the androidx swiperefreshlayout library, so the element with this id must be that
     * class or a subclass for bind's cast to succeed.
     */
    public final SwipeRefreshLayout mainSwipeRefresh;
    /**
     * Unlike the other fields this is not a View. It is a nested binding that
     * ViewMessagesPaneBinding.bind builds from the view with the messagesPane id, and the pane's
     * own views are reached through its fields.
     */
    public final ViewMessagesPaneBinding messagesPane;
    public final PetStageView petStageView;
    /**
     * The three tab buttons are held apart from the btn fields, and bind checks them only after
     * the messages pane and petStageView.
     */
    public final Button tabDiscover;
    public final Button tabHome;
    public final Button tabMessages;
    public final LinearLayout tasksContainer;
    /**
     * One of two ProgressBar fields, with xpProgress as the other. bind casts to ProgressBar, so a
     * subclass declared in the layout is also accepted.
     */
    public final ProgressBar topLoading;
    /**
     * First of eighteen TextView fields, tvBubble through tvXpRight, which bind checks in the same
     * name order.
     */
    public final TextView tvBubble;
    public final TextView tvDiscoverEmpty;
    public final TextView tvDiscoverHint;
    public final TextView tvEquippedBadge;
    public final TextView tvFamilySub;
    public final TextView tvHealthPill;
    public final TextView tvKidBanner;
    public final TextView tvLoginMsg;
    public final TextView tvLoginSavedName;
    public final TextView tvLoginSavedSub;
    public final TextView tvPetName;
    public final TextView tvServerFooter;
    public final TextView tvStagePill;
    public final TextView tvStatsRow;
    public final TextView tvStreakPill;
    public final TextView tvTodayBadge;
    public final TextView tvXpLeft;
    public final TextView tvXpRight;
    public final LinearLayout weekStrip;
    /**
     * Last id that bind checks, so it is reached only when every one of the fifty-nine earlier
     * lookups returned a view.
     */
    public final ProgressBar xpProgress;

    /**
     * Delegates with a null parent and no attaching. With no parent, LayoutInflater has nothing to
     * build layout parameters from, so the root's layout_ attributes are not applied until some
     * container later adds it.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent lets LayoutInflater create layout parameters for the root from its layout_
     * attributes, while the hard-coded false keeps the inflater from adding the root itself. When
     * attachToParent is true, parent must be non-null, because addView is then called on it
     * directly.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.layout.activity_main, parent, false);
        // Attaching happens before binding, so if bind later throws, the inflated root has already
        // been added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // The binding wraps the inflated root, never the parent, so getRoot returns the same view
        // whether or not it was attached.
        return bind(root);
    }

    /**
     * Also callable directly with a root inflated elsewhere. The method is a chain of nested null
     * checks. Each step stores the id in the shared variable id, looks the view up, casts it to
     * the field's declared type, and goes one level deeper only if the result is non-null. Leaving
     * any level ends at the throw after the chain. For example, if appContainer and avatarChip are
     * found but btnCheckinHistory is not, id still holds btnCheckinHistory's id, so the message
     * names that view and none of the later views is searched.
     */
    public static ActivityMainBinding bind(View rootView) {
        // id is assigned before each lookup rather than after it, so whenever a lookup returns
        // null the variable holds exactly the id that failed. Reversing that order would report
        // the previously found view instead.
        int id = AppResources.id.appContainer;
        // The cast runs before the null check, but casting null never throws, so a missing view
        // reaches the else path. A view that is present but of an unrelated class throws
        // ClassCastException here.
        LinearLayout appContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (appContainer != null) {
            // Every later step repeats this pattern. The checks follow the fields' alphabetical
            // order, and that order decides which id is reported when several are absent.
            id = AppResources.id.avatarChip;
            LinearLayout avatarChip = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (avatarChip != null) {
                id = AppResources.id.btnCheckinHistory;
                Button btnCheckinHistory = (Button) ViewBindings.findChildViewById(rootView, id);
                if (btnCheckinHistory != null) {
                    id = AppResources.id.btnDoLogin;
                    Button btnDoLogin = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (btnDoLogin != null) {
                        id = AppResources.id.btnLoginUpdate;
                        Button btnLoginUpdate = (Button) ViewBindings.findChildViewById(rootView, id);
                        if (btnLoginUpdate != null) {
                            id = AppResources.id.btnLogout;
                            Button btnLogout = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (btnLogout != null) {
                                id = AppResources.id.btnMute;
                                Button btnMute = (Button) ViewBindings.findChildViewById(rootView, id);
                                if (btnMute != null) {
                                    id = AppResources.id.btnPetChat;
                                    Button btnPetChat = (Button) ViewBindings.findChildViewById(rootView, id);
                                    if (btnPetChat != null) {
                                        id = AppResources.id.btnPetEncourage;
                                        Button btnPetEncourage = (Button) ViewBindings.findChildViewById(rootView, id);
                                        if (btnPetEncourage != null) {
                                            id = AppResources.id.btnPetFact;
                                            Button btnPetFact = (Button) ViewBindings.findChildViewById(rootView, id);
                                            if (btnPetFact != null) {
                                                id = AppResources.id.btnRenamePet;
                                                Button btnRenamePet = (Button) ViewBindings.findChildViewById(rootView, id);
                                                if (btnRenamePet != null) {
                                                    id = AppResources.id.btnSpeak;
                                                    Button btnSpeak = (Button) ViewBindings.findChildViewById(rootView, id);
                                                    if (btnSpeak != null) {
                                                        id = AppResources.id.btnUndo;
                                                        Button btnUndo = (Button) ViewBindings.findChildViewById(rootView, id);
                                                        // Last of the eleven btn lookups. The tab buttons
                                                        // are checked much later, so a layout missing both
                                                        // btnUndo and tabHome reports btnUndo.
                                                        if (btnUndo != null) {
                                                            id = AppResources.id.discoverCardsContainer;
                                                            LinearLayout discoverCardsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                            if (discoverCardsContainer != null) {
                                                                id = AppResources.id.discoverScroll;
                                                                // One of three ScrollView lookups, with
                                                                // loginContainer and mainScroll as the others, each
                                                                // on its own id.
                                                                ScrollView discoverScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
                                                                if (discoverScroll != null) {
                                                                    id = AppResources.id.discoverSection;
                                                                    LinearLayout discoverSection = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                    if (discoverSection != null) {
                                                                        id = AppResources.id.etLoginPass;
                                                                        // Cast to EditText. A plain TextView with this id
                                                                        // fails the cast, because EditText is the subclass
                                                                        // and not the other way round.
                                                                        EditText etLoginPass = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                        if (etLoginPass != null) {
                                                                            id = AppResources.id.etLoginUser;
                                                                            EditText etLoginUser = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                            if (etLoginUser != null) {
                                                                                id = AppResources.id.homeLeftPane;
                                                                                // homeLeftPane and homeRightPane are checked before
                                                                                // homeSection because the order follows names, not
                                                                                // the layout's nesting. A missing homeSection is
                                                                                // reported only if both panes were found.
                                                                                LinearLayout homeLeftPane = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                if (homeLeftPane != null) {
                                                                                    id = AppResources.id.homeRightPane;
                                                                                    LinearLayout homeRightPane = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (homeRightPane != null) {
                                                                                        id = AppResources.id.homeSection;
                                                                                        LinearLayout homeSection = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (homeSection != null) {
                                                                                            id = AppResources.id.ivHeaderAvatar;
                                                                                            // First of the two SpeciesThumbView lookups. Both
                                                                                            // this id and ivLoginSavedAvatar must be declared
                                                                                            // with that app class, or the cast throws before any
                                                                                            // null check.
                                                                                            SpeciesThumbView ivHeaderAvatar = (SpeciesThumbView) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (ivHeaderAvatar != null) {
                                                                                                id = AppResources.id.ivLoginSavedAvatar;
                                                                                                SpeciesThumbView ivLoginSavedAvatar = (SpeciesThumbView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (ivLoginSavedAvatar != null) {
                                                                                                id = AppResources.id.layoutSavedAccountPicker;
                                                                                                LinearLayout layoutSavedAccountPicker = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (layoutSavedAccountPicker != null) {
                                                                                                id = AppResources.id.llPetAiBar;
                                                                                                LinearLayout llPetAiBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (llPetAiBar != null) {
                                                                                                id = AppResources.id.loginContainer;
                                                                                                // loginContainer is cast to ScrollView. The other
                                                                                                // login containers (loginFormPane, loginHeroPane,
                                                                                                // loginSplitRow, loginTopBar) are cast to
                                                                                                // LinearLayout, so swapping element types between
                                                                                                // them in the layout breaks binding.
                                                                                                ScrollView loginContainer = (ScrollView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (loginContainer != null) {
                                                                                                id = AppResources.id.loginFormPane;
                                                                                                LinearLayout loginFormPane = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (loginFormPane != null) {
                                                                                                id = AppResources.id.loginHeroPane;
                                                                                                LinearLayout loginHeroPane = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (loginHeroPane != null) {
                                                                                                id = AppResources.id.loginPetPreview;
                                                                                                // First of the two PetStageView lookups. The second,
                                                                                                // petStageView, follows only after the messages pane
                                                                                                // has been bound.
                                                                                                PetStageView loginPetPreview = (PetStageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (loginPetPreview != null) {
                                                                                                id = AppResources.id.loginSplitRow;
                                                                                                LinearLayout loginSplitRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (loginSplitRow != null) {
                                                                                                id = AppResources.id.loginTopBar;
                                                                                                LinearLayout loginTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (loginTopBar != null) {
                                                                                                id = AppResources.id.mainScroll;
                                                                                                ScrollView mainScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (mainScroll != null) {
                                                                                                id = AppResources.id.mainSwipeRefresh;
                                                                                                // The cast targets the androidx SwipeRefreshLayout
                                                                                                // class; any other class under this id fails with
                                                                                                // ClassCastException.
                                                                                                SwipeRefreshLayout mainSwipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (mainSwipeRefresh != null) {
                                                                                                id = AppResources.id.messagesPane;
                                                                                                // Kept as a plain View with no cast, because it is
                                                                                                // not stored itself; only the binding built from it
                                                                                                // is passed to the constructor.
                                                                                                View viewmessagesPane = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (viewmessagesPane != null) {
                                                                                                // The nested pane is bound inside the chain, before
                                                                                                // petStageView and the remaining ids are looked up.
                                                                                                // Any exception from ViewMessagesPaneBinding.bind
                                                                                                // propagates out of this method unchanged and never
                                                                                                // reaches the missing-id message at the end.
                                                                                                ViewMessagesPaneBinding messagesPane = ViewMessagesPaneBinding.bind(viewmessagesPane);
                                                                                                // id is reassigned only after the nested binding is
                                                                                                // built, so a null from the pane lookup itself is
                                                                                                // still reported as messagesPane.
                                                                                                id = AppResources.id.petStageView;
                                                                                                PetStageView petStageView = (PetStageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (petStageView != null) {
                                                                                                id = AppResources.id.tabDiscover;
                                                                                                Button tabDiscover = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tabDiscover != null) {
                                                                                                id = AppResources.id.tabHome;
                                                                                                Button tabHome = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tabHome != null) {
                                                                                                id = AppResources.id.tabMessages;
                                                                                                Button tabMessages = (Button) ViewBindings.findChildViewById(rootView, id);
                                                                                                // The tabs are checked in the order discover, home,
                                                                                                // messages, so a layout missing both tabHome and
                                                                                                // tabMessages reports tabHome.
                                                                                                if (tabMessages != null) {
                                                                                                id = AppResources.id.tasksContainer;
                                                                                                LinearLayout tasksContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tasksContainer != null) {
                                                                                                id = AppResources.id.topLoading;
                                                                                                // topLoading comes before every TextView lookup,
                                                                                                // while xpProgress, the other ProgressBar, is
                                                                                                // checked last of all.
                                                                                                ProgressBar topLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (topLoading != null) {
                                                                                                id = AppResources.id.tvBubble;
                                                                                                TextView tvBubble = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                // Starts the run of eighteen TextView lookups that
                                                                                                // ends at tvXpRight. A layout missing several of
                                                                                                // these reports only the one earliest in name order.
                                                                                                if (tvBubble != null) {
                                                                                                id = AppResources.id.tvDiscoverEmpty;
                                                                                                TextView tvDiscoverEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvDiscoverEmpty != null) {
                                                                                                id = AppResources.id.tvDiscoverHint;
                                                                                                TextView tvDiscoverHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvDiscoverHint != null) {
                                                                                                id = AppResources.id.tvEquippedBadge;
                                                                                                TextView tvEquippedBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvEquippedBadge != null) {
                                                                                                id = AppResources.id.tvFamilySub;
                                                                                                TextView tvFamilySub = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvFamilySub != null) {
                                                                                                id = AppResources.id.tvHealthPill;
                                                                                                TextView tvHealthPill = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvHealthPill != null) {
                                                                                                id = AppResources.id.tvKidBanner;
                                                                                                TextView tvKidBanner = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvKidBanner != null) {
                                                                                                id = AppResources.id.tvLoginMsg;
                                                                                                TextView tvLoginMsg = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvLoginMsg != null) {
                                                                                                id = AppResources.id.tvLoginSavedName;
                                                                                                TextView tvLoginSavedName = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvLoginSavedName != null) {
                                                                                                id = AppResources.id.tvLoginSavedSub;
                                                                                                TextView tvLoginSavedSub = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvLoginSavedSub != null) {
                                                                                                id = AppResources.id.tvPetName;
                                                                                                TextView tvPetName = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvPetName != null) {
                                                                                                id = AppResources.id.tvServerFooter;
                                                                                                TextView tvServerFooter = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvServerFooter != null) {
                                                                                                id = AppResources.id.tvStagePill;
                                                                                                TextView tvStagePill = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvStagePill != null) {
                                                                                                id = AppResources.id.tvStatsRow;
                                                                                                TextView tvStatsRow = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvStatsRow != null) {
                                                                                                id = AppResources.id.tvStreakPill;
                                                                                                TextView tvStreakPill = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvStreakPill != null) {
                                                                                                id = AppResources.id.tvTodayBadge;
                                                                                                TextView tvTodayBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvTodayBadge != null) {
                                                                                                id = AppResources.id.tvXpLeft;
                                                                                                // tvXpLeft is followed by tvXpRight, weekStrip and
                                                                                                // xpProgress. A layout missing only xpProgress still
                                                                                                // runs all fifty-nine earlier lookups before
                                                                                                // failing.
                                                                                                TextView tvXpLeft = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvXpLeft != null) {
                                                                                                id = AppResources.id.tvXpRight;
                                                                                                TextView tvXpRight = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvXpRight != null) {
                                                                                                id = AppResources.id.weekStrip;
                                                                                                LinearLayout weekStrip = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (weekStrip != null) {
                                                                                                id = AppResources.id.xpProgress;
                                                                                                ProgressBar xpProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                                                                                // Once this sixtieth check passes, every local
                                                                                                // variable in the chain holds a non-null view of its
                                                                                                // declared type.
                                                                                                if (xpProgress != null) {
                                                                                                // The root is cast to FrameLayout only here, last,
                                                                                                // so a root of another class passes every child
                                                                                                // lookup and then fails with ClassCastException
                                                                                                // instead of the missing-view error. The constructor
                                                                                                // receives sixty-one arguments: the root, then the
                                                                                                // sixty located views in field order.
                                                                                                return new ActivityMainBinding((FrameLayout) rootView, appContainer,
                                                                                                        avatarChip, btnCheckinHistory, btnDoLogin, btnLoginUpdate,
                                                                                                        btnLogout, btnMute, btnPetChat, btnPetEncourage,
                                                                                                        btnPetFact, btnRenamePet, btnSpeak, btnUndo,
                                                                                                        discoverCardsContainer, discoverScroll, discoverSection,
                                                                                                        etLoginPass, etLoginUser, homeLeftPane, homeRightPane,
                                                                                                        homeSection, ivHeaderAvatar, ivLoginSavedAvatar,
                                                                                                        layoutSavedAccountPicker, llPetAiBar, loginContainer,
                                                                                                        loginFormPane, loginHeroPane, loginPetPreview,
                                                                                                        loginSplitRow, loginTopBar, mainScroll, mainSwipeRefresh,
                                                                                                        messagesPane, petStageView, tabDiscover, tabHome,
                                                                                                        tabMessages, tasksContainer, topLoading, tvBubble,
                                                                                                        tvDiscoverEmpty, tvDiscoverHint, tvEquippedBadge,
                                                                                                        tvFamilySub, tvHealthPill, tvKidBanner, tvLoginMsg,
                                                                                                        tvLoginSavedName, tvLoginSavedSub, tvPetName,
                                                                                                        tvServerFooter, tvStagePill, tvStatsRow, tvStreakPill,
                                                                                                        tvTodayBadge, tvXpLeft, tvXpRight, weekStrip, xpProgress);
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null, because the single successful path returns
        // from inside the innermost block. getResourceName turns the numeric id into the
        // resource's package:type/entry name so the message is readable, and that lookup runs only
        // on this failure path.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means no caller ever receives a partially bound
        // object. concat appends the resolved name to the fixed prefix.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the root exactly as it was passed to bind, typed as FrameLayout. It is the same
     * instance whichever overload created the binding.
     */
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Private, so bind is its only caller. Parameter order matches both the field order and bind's
     * argument list. Because these are long runs of same-typed views, swapping two Button or
     * TextView arguments would still compile but wire the wrong view to a field.
     */
    private ActivityMainBinding(FrameLayout rootView, LinearLayout appContainer, LinearLayout avatarChip,
            Button btnCheckinHistory, Button btnDoLogin, Button btnLoginUpdate,
            Button btnLogout, Button btnMute, Button btnPetChat,
            Button btnPetEncourage, Button btnPetFact, Button btnRenamePet,
            Button btnSpeak, Button btnUndo, LinearLayout discoverCardsContainer,
            ScrollView discoverScroll, LinearLayout discoverSection, EditText etLoginPass,
            EditText etLoginUser, LinearLayout homeLeftPane, LinearLayout homeRightPane,
            LinearLayout homeSection, SpeciesThumbView ivHeaderAvatar, SpeciesThumbView ivLoginSavedAvatar,
            LinearLayout layoutSavedAccountPicker, LinearLayout llPetAiBar, ScrollView loginContainer,
            LinearLayout loginFormPane, LinearLayout loginHeroPane, PetStageView loginPetPreview,
            LinearLayout loginSplitRow, LinearLayout loginTopBar, ScrollView mainScroll,
            SwipeRefreshLayout mainSwipeRefresh, ViewMessagesPaneBinding messagesPane, PetStageView petStageView,
            Button tabDiscover, Button tabHome, Button tabMessages,
            LinearLayout tasksContainer, ProgressBar topLoading, TextView tvBubble,
            TextView tvDiscoverEmpty, TextView tvDiscoverHint, TextView tvEquippedBadge,
            TextView tvFamilySub, TextView tvHealthPill, TextView tvKidBanner,
            TextView tvLoginMsg, TextView tvLoginSavedName, TextView tvLoginSavedSub,
            TextView tvPetName, TextView tvServerFooter, TextView tvStagePill,
            TextView tvStatsRow, TextView tvStreakPill, TextView tvTodayBadge,
            TextView tvXpLeft, TextView tvXpRight, LinearLayout weekStrip,
            ProgressBar xpProgress) {
        // Plain assignments with no checks of their own; non-null values depend on bind having
        // tested each argument before calling.
        this.rootView = rootView;
        this.appContainer = appContainer;
        this.avatarChip = avatarChip;
        this.btnCheckinHistory = btnCheckinHistory;
        this.btnDoLogin = btnDoLogin;
        this.btnLoginUpdate = btnLoginUpdate;
        this.btnLogout = btnLogout;
        this.btnMute = btnMute;
        this.btnPetChat = btnPetChat;
        this.btnPetEncourage = btnPetEncourage;
        this.btnPetFact = btnPetFact;
        this.btnRenamePet = btnRenamePet;
        this.btnSpeak = btnSpeak;
        this.btnUndo = btnUndo;
        this.discoverCardsContainer = discoverCardsContainer;
        this.discoverScroll = discoverScroll;
        this.discoverSection = discoverSection;
        this.etLoginPass = etLoginPass;
        this.etLoginUser = etLoginUser;
        this.homeLeftPane = homeLeftPane;
        this.homeRightPane = homeRightPane;
        this.homeSection = homeSection;
        this.ivHeaderAvatar = ivHeaderAvatar;
        this.ivLoginSavedAvatar = ivLoginSavedAvatar;
        this.layoutSavedAccountPicker = layoutSavedAccountPicker;
        this.llPetAiBar = llPetAiBar;
        this.loginContainer = loginContainer;
        this.loginFormPane = loginFormPane;
        this.loginHeroPane = loginHeroPane;
        this.loginPetPreview = loginPetPreview;
        this.loginSplitRow = loginSplitRow;
        this.loginTopBar = loginTopBar;
        this.mainScroll = mainScroll;
        this.mainSwipeRefresh = mainSwipeRefresh;
        this.messagesPane = messagesPane;
        this.petStageView = petStageView;
        this.tabDiscover = tabDiscover;
        this.tabHome = tabHome;
        this.tabMessages = tabMessages;
        this.tasksContainer = tasksContainer;
        this.topLoading = topLoading;
        this.tvBubble = tvBubble;
        this.tvDiscoverEmpty = tvDiscoverEmpty;
        this.tvDiscoverHint = tvDiscoverHint;
        this.tvEquippedBadge = tvEquippedBadge;
        this.tvFamilySub = tvFamilySub;
        this.tvHealthPill = tvHealthPill;
        this.tvKidBanner = tvKidBanner;
        this.tvLoginMsg = tvLoginMsg;
        this.tvLoginSavedName = tvLoginSavedName;
        this.tvLoginSavedSub = tvLoginSavedSub;
        this.tvPetName = tvPetName;
        this.tvServerFooter = tvServerFooter;
        this.tvStagePill = tvStagePill;
        this.tvStatsRow = tvStatsRow;
        this.tvStreakPill = tvStreakPill;
        this.tvTodayBadge = tvTodayBadge;
        this.tvXpLeft = tvXpLeft;
        this.tvXpRight = tvXpRight;
        this.weekStrip = weekStrip;
        // Last assignment. The class has no setters and no other state, so every field keeps the
        // view found at construction, even if that view is later removed from the tree.
        this.xpProgress = xpProgress;
    }
}

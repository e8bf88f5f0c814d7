/*
 * Holds the integer resource IDs that app code uses to look up layouts, drawables, strings,
 * launcher icons, an XML file, a theme and view IDs, with one nested holder class per resource
 * type. Each holder is a class that cannot be instantiated and has only public static int fields,
 * so a caller reads a value such as AppResources.layout.activity_main at run time and passes it
 * where Android expects a resource ID. The fields are not final, so they are not compile-time
 * constants: every read goes to the field, and any assignment to a field changes the ID that all
 * later readers get.
 */
package com.lanrarex.child;

/**
 * 资源常量类，字段名和值与 res/ 中定义的资源一一对应。
 */
public final class AppResources {

    /**
     * The private constructor stops the outer class from being instantiated, since it only groups
     * the nested holders; each holder repeats the same pattern.
     */
    private AppResources() {}

    /**
     * Layout IDs; the value decides which layout resource is inflated, so a number that no longer
     * matches the resource table would inflate the wrong layout or fail to find one.
     */
    public static final class layout {
        private layout() {}
        /**
         * In this holder the values rise in alphabetical order of the names, not in declaration
         * order: activity_adventure is 2131427356 and activity_chat is 2131427358, while
         * activity_main, declared after activity_checkin_history, takes 2131427365, between
         * activity_mailbox at 2131427364 and activity_parent_portal at 2131427366.
         */
        public static int activity_adventure      = 2131427356;
        public static int activity_challenges     = 2131427357;
        public static int activity_chat           = 2131427358;
        public static int activity_checkin_history= 2131427359;
        /**
         * Declaration order has no effect on any value, because only the number given to each name
         * matters; moving this line next to activity_mailbox would change nothing at run time.
         */
        public static int activity_main           = 2131427365;
        public static int activity_dex            = 2131427360;
        public static int activity_focus          = 2131427361;
        public static int activity_friends        = 2131427362;
        public static int activity_health         = 2131427363;
        public static int activity_mailbox        = 2131427364;
        public static int activity_parent_portal  = 2131427366;
        public static int activity_qr_scan        = 2131427367;
        public static int activity_rope_jump      = 2131427368;
        public static int activity_timetable      = 2131427369;
        /**
         * The values jump from 2131427369 to 2131427449 here, so the numbers are not contiguous; a
         * new entry's value has to be copied from the resource table, not counted on from its
         * neighbour.
         */
        public static int view_chat_pane          = 2131427449;
        public static int view_mailbox_pane       = 2131427450;
        public static int view_messages_pane      = 2131427451;
    }

    /**
     * Drawable IDs; here too the values follow name order, so bg_card at 2131165305 and bg_pill at
     * 2131165306 are lower than ic_launcher_background at 2131165351, although they are declared
     * after it.
     */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 2131165351;
        public static int ic_launcher_foreground  = 2131165352;
        /**
         * bg_card and bg_pill differ by exactly one; if a value were copied between them by
         * mistake, both names would load the same drawable with no compile error, since both are
         * plain int.
         */
        public static int bg_card                 = 2131165305;
        public static int bg_pill                 = 2131165306;
    }

    /**
     * String IDs are numbers, not text; showing the string needs a lookup such as
     * Context.getString or an API that accepts a resource ID.
     */
    public static final class string {
        private string() {}
        /**
         * The three values, 2131689500, 2131689650 and 2131689655, again rise with the
         * alphabetical order of the names.
         */
        public static int app_name        = 2131689500;
        public static int refresh_page    = 2131689650;
        public static int settings_server = 2131689655;
    }

    /**
     * Launcher icon IDs; the two values are consecutive, 2131558400 and 2131558401, following the
     * name order of ic_launcher before ic_launcher_round.
     */
    public static final class mipmap {
        private mipmap() {}
        /**
         * The prefix ic_launcher also starts names in the drawable holder; each nested class is
         * its own scope, so equal names in different holders do not clash, and the holder named in
         * the reference decides which resource type is meant.
         */
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        /**
         * 2131886080 is the largest value in the class and still below Integer.MAX_VALUE,
         * 2147483647, so every entry fits in a positive int literal; a literal above that limit
         * would be a compile error.
         */
        public static int file_paths = 2131886080;
    }

    /**
     * Theme ID; Android's generated resource classes write a dot in a style name as an underscore,
     * and this field's name follows that form.
     */
    public static final class style {
        private style() {}
        public static int Theme_LanraRexChild = 2131755559;
    }

    /**
     * View IDs, the kind of value a view lookup such as findViewById takes; this is the largest
     * holder, and its values also rise strictly in alphabetical order of the names, from
     * advBattleStage at 2131230793 to xpProgress at 2131231502.
     */
    public static final class id {
        private id() {}
        /**
         * Gaps between neighbours vary: advTopBar is 2131230797 and appContainer is 2131230807,
         * ten higher, so the value for a new name must come from the resource table and cannot be
         * worked out from the lines around it.
         */
        public static int advBattleStage          = 2131230793;
        public static int advBodySplit            = 2131230794;
        public static int advLeftPane             = 2131230795;
        public static int advRightPane            = 2131230796;
        public static int advTopBar               = 2131230797;
        public static int appContainer            = 2131230807;
        public static int avatarChip              = 2131230815;
        public static int avatarPickRow           = 2131230816;
        public static int bottomBar               = 2131230824;
        public static int btnAction               = 2131230829;
        public static int btnAdvExit              = 2131230830;
        public static int btnAdvNextRound         = 2131230831;
        public static int btnCancelVoice          = 2131230832;
        public static int btnChallengesBack       = 2131230833;
        public static int btnChallengesRefresh    = 2131230834;
        public static int btnChatBack             = 2131230835;
        public static int btnChatGroupInfo        = 2131230836;
        public static int btnChatImage            = 2131230837;
        public static int btnChatSend             = 2131230838;
        public static int btnChatVoice            = 2131230839;
        public static int btnCheckinHistory       = 2131230840;
        public static int btnConfirmSettlement    = 2131230841;
        public static int btnCurPeriod            = 2131230842;
        public static int btnDexBack              = 2131230843;
        public static int btnDiffEasy             = 2131230844;
        public static int btnDiffHard             = 2131230845;
        public static int btnDiffNormal           = 2131230846;
        public static int btnDoLogin              = 2131230847;
        /**
         * These follow string order, not numeric order: btnDur10 at 2131230848 comes before
         * btnDur15 at 2131230849 because '0' sorts before '5', and btnDurCustom at 2131230851
         * sorts after both because digits sort before capital letters.
         */
        public static int btnDur10                = 2131230848;
        public static int btnDur15                = 2131230849;
        public static int btnDur25                = 2131230850;
        public static int btnDurCustom            = 2131230851;
        public static int btnExit                 = 2131230852;
        public static int btnFillSample           = 2131230853;
        public static int btnFocusAction          = 2131230854;
        public static int btnFocusExit            = 2131230855;
        public static int btnHealthAdd            = 2131230856;
        public static int btnHealthBack           = 2131230857;
        public static int btnHealthRefresh        = 2131230858;
        public static int btnHealthViewChart      = 2131230859;
        public static int btnHealthViewRecords    = 2131230860;
        public static int btnHistoryBack          = 2131230861;
        public static int btnHistoryRefresh       = 2131230862;
        public static int btnLoginUpdate          = 2131230863;
        public static int btnLogout               = 2131230864;
        public static int btnMailBack             = 2131230865;
        public static int btnMailFolderBack       = 2131230866;
        public static int btnMailPaneWrite        = 2131230867;
        public static int btnMute                 = 2131230868;
        public static int btnMysteryEgg           = 2131230869;
        public static int btnNextPeriod           = 2131230870;
        /**
         * btnOpt0 to btnOpt2 are consecutive, 2131230871 to 2131230873, only because no other name
         * sorts between them; adding an offset to btnOpt0 instead of reading each field would
         * point at a different view if such a name were ever added.
         */
        public static int btnOpt0                 = 2131230871;
        public static int btnOpt1                 = 2131230872;
        public static int btnOpt2                 = 2131230873;
        public static int btnParentRetry          = 2131230874;
        public static int btnParentSwitchFallback = 2131230875;
        public static int btnPeriodDay            = 2131230876;
        public static int btnPeriodMonth          = 2131230877;
        public static int btnPeriodWeek           = 2131230878;
        public static int btnPetChat              = 2131230879;
        public static int btnPetEncourage         = 2131230880;
        public static int btnPetFact              = 2131230881;
        public static int btnPrevPeriod           = 2131230882;
        public static int btnQrClose              = 2131230883;
        public static int btnQrGallery            = 2131230884;
        public static int btnQuizExplainAsk       = 2131230885;
        public static int btnQuizExplainSpeak     = 2131230886;
        public static int btnRenamePet            = 2131230887;
        public static int btnSendVoiceNow         = 2131230888;
        public static int btnSnap                 = 2131230889;
        public static int btnSpeak                = 2131230890;
        public static int btnSwitchCam            = 2131230891;
        public static int btnTabBadgeWall         = 2131230892;
        public static int btnTabChallengeBoard    = 2131230893;
        public static int btnTimetableAdd         = 2131230894;
        public static int btnTimetableBack        = 2131230895;
        public static int btnTimetableViewMode    = 2131230896;
        public static int btnUndo                 = 2131230897;
        public static int btnViewDetails          = 2131230898;
        public static int btnViewPhotos           = 2131230899;
        public static int btnViewSummary          = 2131230900;
        public static int btnWriteLetter          = 2131230901;
        public static int challengesContentWrap   = 2131230915;
        public static int challengesListContainer = 2131230916;
        public static int challengesLoading       = 2131230917;
        public static int challengesSwipeRefresh  = 2131230918;
        public static int challengesTopBar        = 2131230919;
        public static int chatInputBar            = 2131230920;
        public static int chatMessagesContainer   = 2131230921;
        public static int chatPane                = 2131230922;
        public static int chatPaneRoot            = 2131230923;
        public static int chatScroll              = 2131230924;
        public static int chatTopBar              = 2131230925;
        public static int dexContainer            = 2131230966;
        public static int dexLoading              = 2131230967;
        public static int dexSection              = 2131230968;
        public static int dexSwipeRefresh         = 2131230969;
        public static int dexTopBar               = 2131230970;
        public static int discoverCardsContainer  = 2131230978;
        public static int discoverScroll          = 2131230979;
        public static int discoverSection         = 2131230980;
        public static int etChatInput             = 2131231005;
        public static int etLoginPass             = 2131231006;
        public static int etLoginUser             = 2131231007;
        public static int etSnapNote              = 2131231008;
        public static int fireworksView           = 2131231020;
        public static int focusBodySplit          = 2131231029;
        public static int focusDurationRow        = 2131231030;
        public static int focusLeftPane           = 2131231031;
        public static int focusPetStage           = 2131231032;
        public static int focusRightPane          = 2131231033;
        public static int focusSpacer             = 2131231034;
        public static int focusTopBar             = 2131231035;
        public static int friendsBodySplit        = 2131231038;
        public static int friendsChatPane         = 2131231039;
        public static int friendsChatPaneWrap     = 2131231040;
        public static int friendsLeftListWrap     = 2131231041;
        public static int friendsListContainer    = 2131231042;
        public static int friendsListScroll       = 2131231043;
        public static int friendsLoading          = 2131231044;
        public static int friendsMailBox          = 2131231045;
        public static int friendsMailPane         = 2131231046;
        public static int friendsSwipeRefresh     = 2131231047;
        public static int healthChartSection      = 2131231059;
        public static int healthChartTabs         = 2131231060;
        public static int healthChartView         = 2131231061;
        public static int healthContentWrap       = 2131231062;
        public static int healthLoading           = 2131231063;
        public static int healthRangeChips        = 2131231064;
        public static int healthRecordsContainer  = 2131231065;
        public static int healthRecordsSection    = 2131231066;
        public static int healthSummaryRows       = 2131231067;
        public static int healthSwipeRefresh      = 2131231068;
        public static int healthTopBar            = 2131231069;
        public static int historyContentWrap      = 2131231072;
        public static int historyListContainer    = 2131231073;
        public static int historyLoading          = 2131231074;
        public static int historySwipeRefresh     = 2131231075;
        public static int historyTopBar           = 2131231076;
        public static int homeLeftPane            = 2131231079;
        public static int homeRightPane           = 2131231080;
        public static int homeSection             = 2131231081;
        public static int ivChatPeerAvatar        = 2131231099;
        public static int ivHeaderAvatar          = 2131231100;
        public static int ivLoginSavedAvatar      = 2131231101;
        public static int ivSettlementPhoto       = 2131231102;
        /**
         * Although its name starts with "layout", this is a view ID in the id range; it has no
         * link to the layout holder above.
         */
        public static int layoutSavedAccountPicker = 2131231107;
        public static int lettersContainer        = 2131231111;
        public static int llPetAiBar              = 2131231118;
        public static int llQuizExplainCard       = 2131231119;
        public static int loginContainer          = 2131231120;
        public static int loginFormPane           = 2131231121;
        public static int loginHeroPane           = 2131231122;
        public static int loginPetPreview         = 2131231123;
        public static int loginSplitRow           = 2131231124;
        public static int loginTopBar             = 2131231125;
        public static int mailLoading             = 2131231127;
        public static int mailRightHeaderBar      = 2131231128;
        public static int mailScroll              = 2131231129;
        public static int mailSwipeRefresh        = 2131231130;
        public static int mailTopBar              = 2131231131;
        public static int mailboxPane             = 2131231132;
        public static int mainScroll              = 2131231133;
        public static int mainSwipeRefresh        = 2131231134;
        public static int messagesPane            = 2131231161;
        public static int parentErrorBar          = 2131231236;
        public static int parentWebLoading        = 2131231239;
        public static int pbFocusProgress         = 2131231244;
        public static int pbMonsterHp             = 2131231245;
        public static int pbPetHp                 = 2131231246;
        public static int pbSlimeCharge           = 2131231247;
        public static int petStageView            = 2131231251;
        public static int poseOverlay             = 2131231253;
        public static int previewView             = 2131231257;
        public static int qrFrameBox              = 2131231260;
        public static int qrPreviewView           = 2131231261;
        public static int quizCard                = 2131231262;
        public static int requestsContainer       = 2131231267;
        public static int requestsSection         = 2131231268;
        public static int ropeRootLayout          = 2131231274;
        public static int scoreCard               = 2131231281;
        public static int scoreCountPane          = 2131231282;
        public static int scoreDivider            = 2131231283;
        public static int scoreTimerPane          = 2131231284;
        public static int settlementBottomCard    = 2131231304;
        public static int settlementMetaCol       = 2131231305;
        public static int settlementMetricsRow    = 2131231306;
        public static int settlementOverlay       = 2131231307;
        public static int settlementTopPill       = 2131231308;
        public static int settlementTopTextCol    = 2131231309;
        public static int snapMoodRow             = 2131231324;
        /**
         * tabDiscover, tabHome and tabMessages take 2131231349 to 2131231351 in name order; their
         * numeric order says nothing about where they appear on screen.
         */
        public static int tabDiscover             = 2131231349;
        public static int tabHome                 = 2131231350;
        public static int tabMessages             = 2131231351;
        public static int tasksContainer          = 2131231366;
        public static int timetableContentWrap    = 2131231384;
        public static int timetableDayContainer   = 2131231385;
        public static int timetableDayControlCard = 2131231386;
        public static int timetableLoading        = 2131231387;
        public static int timetableSwipeRefresh   = 2131231388;
        public static int timetableTopBar         = 2131231389;
        public static int timetableWeekGrid       = 2131231390;
        public static int timetableWeekScroll     = 2131231391;
        public static int topHud                  = 2131231397;
        public static int topLoading              = 2131231398;
        public static int tvAdvHp                 = 2131231412;
        public static int tvAdvStatus             = 2131231413;
        public static int tvBigCountdown          = 2131231414;
        public static int tvBubble                = 2131231415;
        public static int tvChallengesTip         = 2131231416;
        public static int tvChatGroupBadge        = 2131231417;
        public static int tvChatPeerMeta          = 2131231418;
        public static int tvChatPeerName          = 2131231419;
        public static int tvCount                 = 2131231420;
        public static int tvCouponTitle           = 2131231421;
        public static int tvDayHeaderSub          = 2131231422;
        public static int tvDayHeaderTitle        = 2131231423;
        public static int tvDiscoverEmpty         = 2131231424;
        public static int tvDiscoverHint          = 2131231425;
        public static int tvEquippedBadge         = 2131231426;
        public static int tvFamilySub             = 2131231427;
        public static int tvFocusBubble           = 2131231428;
        public static int tvFocusTimer            = 2131231429;
        public static int tvFocusTitle            = 2131231430;
        public static int tvHealthBmiBanner       = 2131231431;
        public static int tvHealthListTitle       = 2131231432;
        public static int tvHealthPill            = 2131231433;
        public static int tvKidBanner             = 2131231434;
        public static int tvLoginMsg              = 2131231435;
        public static int tvLoginSavedName        = 2131231436;
        public static int tvLoginSavedSub         = 2131231437;
        public static int tvMailFolderTitle       = 2131231438;
        public static int tvMailHint              = 2131231439;
        public static int tvPeriodSpan            = 2131231440;
        public static int tvPeriodTitle           = 2131231441;
        public static int tvPetHp                 = 2131231442;
        public static int tvPetName               = 2131231443;
        public static int tvQuizCat               = 2131231444;
        public static int tvQuizExplainBody       = 2131231445;
        public static int tvQuizExplainTitle      = 2131231446;
        public static int tvQuizLevelInfo         = 2131231447;
        public static int tvQuizQuestion          = 2131231448;
        public static int tvRequestsTitle         = 2131231449;
        public static int tvServerFooter          = 2131231450;
        public static int tvSettleBest            = 2131231451;
        public static int tvSettleCount           = 2131231452;
        public static int tvSettleRecordTag       = 2131231453;
        public static int tvSettleSub             = 2131231454;
        public static int tvSettleTask            = 2131231455;
        public static int tvSettleTime            = 2131231456;
        public static int tvSlimeCharge           = 2131231457;
        public static int tvSlimeHpBarLabel       = 2131231458;
        public static int tvSpeed                 = 2131231459;
        public static int tvSplitChatPlaceholder  = 2131231460;
        public static int tvStagePill             = 2131231461;
        public static int tvStatsRow              = 2131231462;
        public static int tvStatus                = 2131231463;
        public static int tvStreakPill            = 2131231464;
        public static int tvTargetHint            = 2131231465;
        public static int tvTaskTitle             = 2131231466;
        public static int tvTimer                 = 2131231467;
        public static int tvTodayBadge            = 2131231468;
        public static int tvVoiceRecTimer         = 2131231469;
        public static int tvWallCount             = 2131231470;
        public static int tvXpLeft                = 2131231471;
        public static int tvXpRight               = 2131231472;
        public static int voiceRecordingBar       = 2131231487;
        public static int wallContainer           = 2131231488;
        public static int webParentPortal         = 2131231489;
        public static int weekStrip               = 2131231490;
        public static int weekdayTabsRow          = 2131231491;
        /**
         * Each value appears only once in this holder; if two fields shared a number, a lookup by
         * either name would return the same view.
         */
        public static int xpProgress              = 2131231502;
    }
}

package com.ralledor.mail;

public final class R {

	private R() {
	}

	public static final class anim {

		private anim() {
		}

		public static int slide_in_left = 2130772012;

		public static int slide_in_right = 2130772013;

		public static int slide_out_left = 2130772014;

		public static int slide_out_right = 2130772015;
	}

	public static final class array {

		private array() {
		}

		public static int notif_interval_labels = 2130903040;

		public static int notif_interval_values = 2130903041;
	}

	public static final class color {

		private color() {
		}

		public static int badge_navy = 2131099681;

		public static int black = 2131099682;

		public static int card_stroke = 2131099693;

		public static int chip_bg = 2131099698;

		public static int chip_bg_checked = 2131099699;

		public static int chip_stroke = 2131099700;

		public static int chip_stroke_checked = 2131099701;

		public static int chip_text = 2131099702;

		public static int cosmic_amber = 2131099703;

		public static int cosmic_coral = 2131099704;

		public static int cosmic_deep = 2131099705;

		public static int cosmic_indigo = 2131099706;

		public static int cosmic_magenta = 2131099707;

		public static int green_500 = 2131099754;

		public static int neutral_100 = 2131100411;

		public static int neutral_200 = 2131100412;

		public static int neutral_300 = 2131100413;

		public static int neutral_400 = 2131100414;

		public static int neutral_50 = 2131100415;

		public static int neutral_500 = 2131100416;

		public static int neutral_600 = 2131100417;

		public static int neutral_700 = 2131100418;

		public static int neutral_800 = 2131100419;

		public static int neutral_900 = 2131100420;

		public static int nova_400 = 2131100423;

		public static int nova_50 = 2131100424;

		public static int nova_600 = 2131100425;

		public static int nova_700 = 2131100426;

		public static int nova_badge_center = 2131100427;

		public static int nova_badge_end = 2131100428;

		public static int nova_badge_start = 2131100429;

		public static int red_500 = 2131100438;

		public static int row_active_fill = 2131100441;

		public static int row_active_stroke = 2131100442;

		public static int spark_coral = 2131100447;

		public static int spark_cream = 2131100448;

		public static int spark_violet = 2131100449;

		public static int unread_dot = 2131100458;

		public static int web_envelope = 2131100459;

		public static int web_lilac = 2131100460;

		public static int web_rays = 2131100461;

		public static int white = 2131100462;
	}

	public static final class drawable {

		private drawable() {
		}

		public static int bg_aurora_ring = 2131230856;

		public static int bg_avatar = 2131230857;

		public static int bg_captcha_done = 2131230858;

		public static int bg_captcha_error = 2131230859;

		public static int bg_captcha_idle = 2131230860;

		public static int bg_captcha_loading = 2131230861;

		public static int bg_card = 2131230862;

		public static int bg_cosmic = 2131230863;

		public static int bg_count_badge = 2131230864;

		public static int bg_deep_space = 2131230865;

		public static int bg_icon_ripple = 2131230866;

		public static int bg_message_row = 2131230867;

		public static int bg_message_row_active = 2131230868;

		public static int bg_message_row_selected = 2131230869;

		public static int bg_popup_menu = 2131230870;

		public static int bg_recipient_card = 2131230871;

		public static int bg_search_field = 2131230872;

		public static int bg_thread_item = 2131230873;

		public static int bg_toolbar_gradient = 2131230874;

		public static int bg_unread_dot = 2131230875;

		public static int ic_archive = 2131230889;

		public static int ic_arrow_back = 2131230890;

		public static int ic_attachment = 2131230892;

		public static int ic_camera = 2131230899;

		public static int ic_check = 2131230900;

		public static int ic_chevron_down = 2131230901;

		public static int ic_chevron_up = 2131230902;

		public static int ic_close = 2131230905;

		public static int ic_compose_pen = 2131230906;

		public static int ic_delete = 2131230907;

		public static int ic_drafts = 2131230908;

		public static int ic_folder = 2131230909;

		public static int ic_forward = 2131230910;

		public static int ic_inbox = 2131230911;

		public static int ic_launcher_background = 2131230913;

		public static int ic_launcher_foreground = 2131230914;

		public static int ic_launcher_monochrome = 2131230915;

		public static int ic_lock = 2131230916;

		public static int ic_logout = 2131230917;

		public static int ic_menu = 2131230921;

		public static int ic_notif = 2131230926;

		public static int ic_nova_big = 2131230927;

		public static int ic_nova_logo = 2131230928;

		public static int ic_nova_logo_small = 2131230929;

		public static int ic_reply = 2131230930;

		public static int ic_search = 2131230931;

		public static int ic_send = 2131230933;

		public static int ic_settings = 2131230934;

		public static int ic_star = 2131230935;

		public static int ic_star_filled = 2131230936;

		public static int ic_warning = 2131230937;

		public static int splash_background = 2131231011;
	}

	public static final class id {

		private id() {
		}

		public static int aboutVersion = 2131296270;

		public static int accountEmail = 2131296306;

		public static int action_archive = 2131296310;

		public static int action_copy_link = 2131296320;

		public static int action_empty_trash = 2131296322;

		public static int action_logout = 2131296324;

		public static int action_mark_unread = 2131296325;

		public static int action_not_spam = 2131296331;

		public static int action_reply_all = 2131296332;

		public static int action_report_spam = 2131296333;

		public static int action_search = 2131296334;

		public static int action_settings = 2131296335;

		public static int action_star = 2131296336;

		public static int attName = 2131296353;

		public static int attSize = 2131296354;

		public static int attachButton = 2131296355;

		public static int attachChips = 2131296356;

		public static int attachIcon = 2131296357;

		public static int attachRow = 2131296358;

		public static int attachSummary = 2131296359;

		public static int attachmentList = 2131296360;

		public static int avatar = 2131296365;

		public static int avatarPreview = 2131296366;

		public static int backToStep1 = 2131296368;

		public static int badgeCount = 2131296369;

		public static int badgeRow = 2131296370;

		public static int bccChips = 2131296373;

		public static int bccInput = 2131296374;

		public static int bccRow = 2131296375;

		public static int bodyInput = 2131296381;

		public static int ccBccToggle = 2131296392;

		public static int ccChips = 2131296393;

		public static int ccDivider = 2131296394;

		public static int ccInput = 2131296395;

		public static int ccRow = 2131296396;

		public static int changePasswordButton = 2131296405;

		public static int changePhotoButton = 2131296406;

		public static int composeButton = 2131296417;

		public static int confirmInput = 2131296419;

		public static int confirmLayout = 2131296420;

		public static int confirmPasswordInput = 2131296421;

		public static int contentRoot = 2131296427;

		public static int createButton = 2131296434;

		public static int currentPasswordInput = 2131296435;

		public static int deleteButton = 2131296445;

		public static int detailCc = 2131296453;

		public static int detailDate = 2131296454;

		public static int detailFrom = 2131296455;

		public static int detailId = 2131296456;

		public static int detailMime = 2131296457;

		public static int detailTo = 2131296458;

		public static int detailsSection = 2131296459;

		public static int detailsToggle = 2131296460;

		public static int displayInput = 2131296469;

		public static int displayLayout = 2131296470;

		public static int displayNameInput = 2131296471;

		public static int drawerLayout = 2131296480;

		public static int emailInput = 2131296490;

		public static int emailLayout = 2131296491;

		public static int emptyHint = 2131296493;

		public static int emptyState = 2131296494;

		public static int emptyTitle = 2131296495;

		public static int errorText = 2131296500;

		public static int forwardButton = 2131296519;

		public static int goToSignup = 2131296525;

		public static int headerAvatar = 2131296532;

		public static int headerAvatarImg = 2131296533;

		public static int headerLabel = 2131296534;

		public static int headerScroll = 2131296535;

		public static int intervalInput = 2131296554;

		public static int intervalLayout = 2131296555;

		public static int loadingLogo = 2131296573;

		public static int loadingMessage = 2131296574;

		public static int loadingOverlay = 2131296575;

		public static int loadingRing = 2131296576;

		public static int loadingScreen = 2131296577;

		public static int loadingSpinner = 2131296578;

		public static int loadingTitle = 2131296579;

		public static int loginButton = 2131296580;

		public static int messageList = 2131296608;

		public static int messageSender = 2131296609;

		public static int messageSubject = 2131296610;

		public static int messageTime = 2131296611;

		public static int navAccount = 2131296645;

		public static int navAccountDomain = 2131296646;

		public static int navLogo = 2131296647;

		public static int navView = 2131296648;

		public static int newPasswordInput = 2131296659;

		public static int nextButton = 2131296660;

		public static int notifEnabledSwitch = 2131296666;

		public static int notifPreviewSwitch = 2131296667;

		public static int notifSoundSwitch = 2131296668;

		public static int notifStatus = 2131296669;

		public static int notifVibrateSwitch = 2131296670;

		public static int novaCaptcha = 2131296674;

		public static int otpContainer = 2131296692;

		public static int otpInput = 2131296693;

		public static int otpLayout = 2131296694;

		public static int passwordInput = 2131296704;

		public static int passwordLayout = 2131296705;

		public static int passwordStatus = 2131296706;

		public static int personalEmailInput = 2131296712;

		public static int personalInput = 2131296713;

		public static int personalLayout = 2131296714;

		public static int photoStatus = 2131296715;

		public static int preview = 2131296721;

		public static int privacyCheck = 2131296722;

		public static int recipientCard = 2131296727;

		public static int replyButton = 2131296729;

		public static int saveProfileButton = 2131296738;

		public static int saveStatus = 2131296739;

		public static int searchBar = 2131296750;

		public static int searchClear = 2131296751;

		public static int searchInput = 2131296752;

		public static int secureBadge = 2131296763;

		public static int selArchive = 2131296764;

		public static int selDelete = 2131296765;

		public static int selRead = 2131296766;

		public static int selSpam = 2131296767;

		public static int selStar = 2131296768;

		public static int selectCheck = 2131296769;

		public static int selectionBar = 2131296772;

		public static int selectionCount = 2131296773;

		public static int sendButton = 2131296775;

		public static int sendCodeButton = 2131296776;

		public static int senderName = 2131296777;

		public static int sfxSwitch = 2131296778;

		public static int starButton = 2131296806;

		public static int starfield = 2131296807;

		public static int step1Container = 2131296814;

		public static int step2Container = 2131296815;

		public static int subject = 2131296818;

		public static int subjectInput = 2131296819;

		public static int suggestEmail = 2131296822;

		public static int suggestName = 2131296823;

		public static int swipeRefresh = 2131296825;

		public static int testNotifButton = 2131296840;

		public static int threadAvatar = 2131296857;

		public static int threadBadge = 2131296858;

		public static int threadList = 2131296859;

		public static int threadPreview = 2131296860;

		public static int threadScroll = 2131296861;

		public static int threadSender = 2131296862;

		public static int threadTime = 2131296863;

		public static int toChips = 2131296868;

		public static int toInput = 2131296869;

		public static int toolbar = 2131296871;

		public static int topProgress = 2131296874;

		public static int tosCheck = 2131296875;

		public static int unreadDot = 2131296891;

		public static int usernameInput = 2131296894;

		public static int usernameLayout = 2131296895;

		public static int webBody = 2131296906;
	}

	public static final class interpolator {

		private interpolator() {
		}

		public static int motion_emphasized_decelerate = 2131427342;

		public static int motion_standard_accelerate = 2131427343;
	}

	public static final class layout {

		private layout() {
		}

		public static int activity_compose = 2131492892;

		public static int activity_inbox = 2131492893;

		public static int activity_login = 2131492894;

		public static int activity_main = 2131492895;

		public static int activity_message = 2131492896;

		public static int activity_settings = 2131492897;

		public static int activity_signup = 2131492898;

		public static int item_attachment = 2131492917;

		public static int item_date_header = 2131492918;

		public static int item_dropdown = 2131492919;

		public static int item_message = 2131492920;

		public static int item_suggestion = 2131492921;

		public static int item_thread_message = 2131492922;

		public static int loading_screen = 2131492923;

		public static int nav_header = 2131492975;

		public static int view_drawer_badge = 2131492986;

		public static int view_selection_bar = 2131492987;
	}

	public static final class menu {

		private menu() {
		}

		public static int drawer_menu = 2131623936;

		public static int inbox_menu = 2131623937;

		public static int message_menu = 2131623938;
	}

	public static final class mipmap {

		private mipmap() {
		}

		public static int ic_launcher = 2131689472;
	}

	public static final class raw {

		private raw() {
		}

		public static int nova_send = 2131820544;

		public static int nova_tick = 2131820545;
	}

	public static final class string {

		private string() {
		}

		public static int action_search = 2131886107;

		public static int action_search_clear = 2131886108;

		public static int app_name = 2131886110;

		public static int nova_mail_domain = 2131886237;
	}

	public static final class style {

		private style() {
		}

		public static int ShapeAppearance_NOVA_Pill = 2131952000;

		public static int ShapeAppearance_NOVA_Rounded = 2131952001;

		public static int TextAppearance_NOVA_Toolbar_Subtitle = 2131952138;

		public static int TextAppearance_NOVA_Toolbar_Title = 2131952139;

		public static int ThemeOverlay_NOVA_Dialog = 2131952364;

		public static int Theme_NOVA = 2131952248;

		public static int Theme_NOVA_Splash = 2131952249;

		public static int Widget_NOVA_Button = 2131952748;

		public static int Widget_NOVA_Button_Outlined = 2131952749;

		public static int Widget_NOVA_PopupMenu = 2131952750;

		public static int Widget_NOVA_PopupMenu_Overflow = 2131952751;

		public static int Widget_NOVA_TextInputLayout_OutlinedBox = 2131952752;
	}

}

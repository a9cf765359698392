package androidx.viewpager;

public final class R {

	private R() {
	}

	public static final class attr {

		private attr() {
		}

		public static int alpha = 2130968622;

		public static int font = 2130969083;

		public static int fontProviderAuthority = 2130969085;

		public static int fontProviderCerts = 2130969086;

		public static int fontProviderFetchStrategy = 2130969088;

		public static int fontProviderFetchTimeout = 2130969089;

		public static int fontProviderPackage = 2130969090;

		public static int fontProviderQuery = 2130969091;

		public static int fontStyle = 2130969093;

		public static int fontVariationSettings = 2130969094;

		public static int fontWeight = 2130969095;

		public static int ttcIndex = 2130969803;
	}

	public static final class color {

		private color() {
		}

		public static int notification_action_color_filter = 2131100421;

		public static int notification_icon_bg_color = 2131100422;

		public static int ripple_material_light = 2131100440;

		public static int secondary_text_default_material_light = 2131100444;
	}

	public static final class dimen {

		private dimen() {
		}

		public static int compat_button_inset_horizontal_material = 2131165270;

		public static int compat_button_inset_vertical_material = 2131165271;

		public static int compat_button_padding_horizontal_material = 2131165272;

		public static int compat_button_padding_vertical_material = 2131165273;

		public static int compat_control_corner_material = 2131165274;

		public static int compat_notification_large_icon_max_height = 2131165275;

		public static int compat_notification_large_icon_max_width = 2131165276;

		public static int notification_action_icon_size = 2131165964;

		public static int notification_action_text_size = 2131165965;

		public static int notification_big_circle_margin = 2131165966;

		public static int notification_content_margin_start = 2131165967;

		public static int notification_large_icon_height = 2131165968;

		public static int notification_large_icon_width = 2131165969;

		public static int notification_main_column_padding_top = 2131165970;

		public static int notification_media_narrow_margin = 2131165971;

		public static int notification_right_icon_size = 2131165972;

		public static int notification_right_side_padding_top = 2131165973;

		public static int notification_small_icon_background_padding = 2131165974;

		public static int notification_small_icon_size_as_large = 2131165975;

		public static int notification_subtext_size = 2131165976;

		public static int notification_top_pad = 2131165977;

		public static int notification_top_pad_large_text = 2131165978;
	}

	public static final class drawable {

		private drawable() {
		}

		public static int notification_action_background = 2131230998;

		public static int notification_bg = 2131230999;

		public static int notification_bg_low = 2131231000;

		public static int notification_bg_low_normal = 2131231001;

		public static int notification_bg_low_pressed = 2131231002;

		public static int notification_bg_normal = 2131231003;

		public static int notification_bg_normal_pressed = 2131231004;

		public static int notification_icon_background = 2131231005;

		public static int notification_template_icon_bg = 2131231007;

		public static int notification_template_icon_low_bg = 2131231008;

		public static int notification_tile_bg = 2131231009;

		public static int notify_panel_notification_icon_bg = 2131231010;
	}

	public static final class id {

		private id() {
		}

		public static int action_container = 2131296318;

		public static int action_divider = 2131296321;

		public static int action_image = 2131296323;

		public static int action_text = 2131296337;

		public static int actions = 2131296338;

		public static int async = 2131296352;

		public static int blocking = 2131296380;

		public static int chronometer = 2131296409;

		public static int forever = 2131296518;

		public static int icon = 2131296544;

		public static int icon_group = 2131296545;

		public static int info = 2131296553;

		public static int italic = 2131296559;

		public static int line1 = 2131296568;

		public static int line3 = 2131296569;

		public static int normal = 2131296664;

		public static int notification_background = 2131296671;

		public static int notification_main_column = 2131296672;

		public static int notification_main_column_container = 2131296673;

		public static int right_icon = 2131296734;

		public static int right_side = 2131296735;

		public static int tag_transition_group = 2131296836;

		public static int tag_unhandled_key_event_manager = 2131296837;

		public static int tag_unhandled_key_listeners = 2131296838;

		public static int text = 2131296841;

		public static int text2 = 2131296842;

		public static int time = 2131296864;

		public static int title = 2131296865;
	}

	public static final class integer {

		private integer() {
		}

		public static int status_bar_notification_info_maxnum = 2131361859;
	}

	public static final class layout {

		private layout() {
		}

		public static int notification_action = 2131492976;

		public static int notification_action_tombstone = 2131492977;

		public static int notification_template_custom_big = 2131492978;

		public static int notification_template_icon_group = 2131492979;

		public static int notification_template_part_chronometer = 2131492980;

		public static int notification_template_part_time = 2131492981;
	}

	public static final class string {

		private string() {
		}

		public static int status_bar_notification_info_overflow = 2131886249;
	}

	public static final class style {

		private style() {
		}

		public static int TextAppearance_Compat_Notification = 2131952069;

		public static int TextAppearance_Compat_Notification_Info = 2131952070;

		public static int TextAppearance_Compat_Notification_Line2 = 2131952071;

		public static int TextAppearance_Compat_Notification_Time = 2131952072;

		public static int TextAppearance_Compat_Notification_Title = 2131952073;

		public static int Widget_Compat_NotificationActionContainer = 2131952438;

		public static int Widget_Compat_NotificationActionText = 2131952439;
	}

	public static final class styleable {

		public static int[] ColorStateListItem;

		public static int ColorStateListItem_alpha = 3;

		public static int ColorStateListItem_android_alpha = 1;

		public static int ColorStateListItem_android_color = 0;

		public static int ColorStateListItem_android_lStar = 2;

		public static int ColorStateListItem_lStar = 4;

		public static int[] FontFamily;

		public static int[] FontFamilyFont;

		public static int FontFamilyFont_android_font = 0;

		public static int FontFamilyFont_android_fontStyle = 2;

		public static int FontFamilyFont_android_fontVariationSettings = 4;

		public static int FontFamilyFont_android_fontWeight = 1;

		public static int FontFamilyFont_android_ttcIndex = 3;

		public static int FontFamilyFont_font = 5;

		public static int FontFamilyFont_fontStyle = 6;

		public static int FontFamilyFont_fontVariationSettings = 7;

		public static int FontFamilyFont_fontWeight = 8;

		public static int FontFamilyFont_ttcIndex = 9;

		public static int FontFamily_fontProviderAuthority = 0;

		public static int FontFamily_fontProviderCerts = 1;

		public static int FontFamily_fontProviderFallbackQuery = 2;

		public static int FontFamily_fontProviderFetchStrategy = 3;

		public static int FontFamily_fontProviderFetchTimeout = 4;

		public static int FontFamily_fontProviderPackage = 5;

		public static int FontFamily_fontProviderQuery = 6;

		public static int FontFamily_fontProviderSystemFontFamily = 7;

		public static int[] GradientColor;

		public static int[] GradientColorItem;

		public static int GradientColorItem_android_color = 0;

		public static int GradientColorItem_android_offset = 1;

		public static int GradientColor_android_centerColor = 7;

		public static int GradientColor_android_centerX = 3;

		public static int GradientColor_android_centerY = 4;

		public static int GradientColor_android_endColor = 1;

		public static int GradientColor_android_endX = 10;

		public static int GradientColor_android_endY = 11;

		public static int GradientColor_android_gradientRadius = 5;

		public static int GradientColor_android_startColor = 0;

		public static int GradientColor_android_startX = 8;

		public static int GradientColor_android_startY = 9;

		public static int GradientColor_android_tileMode = 6;

		public static int GradientColor_android_type = 2;
		static {
			ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968622, 2130969200 };
			FontFamily = new int[] { 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092 };
			FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969083, 2130969093, 2130969094, 2130969095, 2130969803 };
			GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
			GradientColorItem = new int[] { 16843173, 16844052 };
		}
	}

}

package androidx.core.kotlin;

public final class R {

    public static final class attr {
        public static final int font = 2130968730;
        public static final int fontProviderAuthority = 2130968732;
        public static final int fontProviderCerts = 2130968733;
        public static final int fontProviderFetchStrategy = 2130968734;
        public static final int fontProviderFetchTimeout = 2130968735;
        public static final int fontProviderPackage = 2130968736;
        public static final int fontProviderQuery = 2130968737;
        public static final int fontStyle = 2130968738;
        public static final int fontWeight = 2130968739;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099763;
        public static final int notification_icon_bg_color = 2131099764;
        public static final int ripple_material_light = 2131099776;
        public static final int secondary_text_default_material_light = 2131099778;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165292;
        public static final int compat_button_inset_vertical_material = 2131165293;
        public static final int compat_button_padding_horizontal_material = 2131165294;
        public static final int compat_button_padding_vertical_material = 2131165295;
        public static final int compat_control_corner_material = 2131165296;
        public static final int notification_action_icon_size = 2131165338;
        public static final int notification_action_text_size = 2131165339;
        public static final int notification_big_circle_margin = 2131165340;
        public static final int notification_content_margin_start = 2131165341;
        public static final int notification_large_icon_height = 2131165342;
        public static final int notification_large_icon_width = 2131165343;
        public static final int notification_main_column_padding_top = 2131165344;
        public static final int notification_media_narrow_margin = 2131165345;
        public static final int notification_right_icon_size = 2131165346;
        public static final int notification_right_side_padding_top = 2131165347;
        public static final int notification_small_icon_background_padding = 2131165348;
        public static final int notification_small_icon_size_as_large = 2131165349;
        public static final int notification_subtext_size = 2131165350;
        public static final int notification_top_pad = 2131165351;
        public static final int notification_top_pad_large_text = 2131165352;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231001;
        public static final int notification_bg = 2131231002;
        public static final int notification_bg_low = 2131231003;
        public static final int notification_bg_low_normal = 2131231004;
        public static final int notification_bg_low_pressed = 2131231005;
        public static final int notification_bg_normal = 2131231006;
        public static final int notification_bg_normal_pressed = 2131231007;
        public static final int notification_icon_background = 2131231009;
        public static final int notification_template_icon_bg = 2131231011;
        public static final int notification_template_icon_low_bg = 2131231012;
        public static final int notification_tile_bg = 2131231013;
        public static final int notify_panel_notification_icon_bg = 2131231014;
    }

    public static final class id {
        public static final int action_container = 2131296274;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296278;
        public static final int action_text = 2131296290;
        public static final int actions = 2131296295;
        public static final int async = 2131296316;
        public static final int blocking = 2131296331;
        public static final int chronometer = 2131296354;
        public static final int forever = 2131296465;
        public static final int icon = 2131296487;
        public static final int icon_group = 2131296489;
        public static final int info = 2131296493;
        public static final int italic = 2131296514;
        public static final int line1 = 2131296532;
        public static final int line3 = 2131296533;
        public static final int normal = 2131296580;
        public static final int notification_background = 2131296583;
        public static final int notification_main_column = 2131296584;
        public static final int notification_main_column_container = 2131296585;
        public static final int right_icon = 2131296663;
        public static final int right_side = 2131296665;
        public static final int tag_transition_group = 2131296736;
        public static final int text = 2131296741;
        public static final int text2 = 2131296742;
        public static final int time = 2131296751;
        public static final int title = 2131296752;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361802;
    }

    public static final class layout {
        public static final int notification_action = 2131427458;
        public static final int notification_action_tombstone = 2131427459;
        public static final int notification_template_custom_big = 2131427469;
        public static final int notification_template_icon_group = 2131427470;
        public static final int notification_template_part_chronometer = 2131427474;
        public static final int notification_template_part_time = 2131427475;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689860;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755316;
        public static final int TextAppearance_Compat_Notification_Info = 2131755317;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755319;
        public static final int TextAppearance_Compat_Notification_Time = 2131755322;
        public static final int TextAppearance_Compat_Notification_Title = 2131755324;
        public static final int Widget_Compat_NotificationActionContainer = 2131755436;
        public static final int Widget_Compat_NotificationActionText = 2131755437;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968730, 2130968738, 2130968739};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}

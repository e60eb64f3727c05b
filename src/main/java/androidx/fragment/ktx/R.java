package androidx.fragment.ktx;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fragment_fast_out_extra_slow_in = 2130771996;
    }

    public static final class animator {
        private animator() {
        }

        public static int fragment_close_enter = 2130837507;
        public static int fragment_close_exit = 2130837508;
        public static int fragment_fade_enter = 2130837509;
        public static int fragment_fade_exit = 2130837510;
        public static int fragment_open_enter = 2130837511;
        public static int fragment_open_exit = 2130837512;
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130968627;
        public static int font = 2130969080;
        public static int fontProviderAuthority = 2130969082;
        public static int fontProviderCerts = 2130969083;
        public static int fontProviderFetchStrategy = 2130969084;
        public static int fontProviderFetchTimeout = 2130969085;
        public static int fontProviderPackage = 2130969086;
        public static int fontProviderQuery = 2130969087;
        public static int fontStyle = 2130969089;
        public static int fontVariationSettings = 2130969090;
        public static int fontWeight = 2130969091;
        public static int ttcIndex = 2130969777;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2131100372;
        public static int notification_icon_bg_color = 2131100373;
        public static int ripple_material_light = 2131100385;
        public static int secondary_text_default_material_light = 2131100387;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2131165276;
        public static int compat_button_inset_vertical_material = 2131165277;
        public static int compat_button_padding_horizontal_material = 2131165278;
        public static int compat_button_padding_vertical_material = 2131165279;
        public static int compat_control_corner_material = 2131165280;
        public static int compat_notification_large_icon_max_height = 2131165281;
        public static int compat_notification_large_icon_max_width = 2131165282;
        public static int notification_action_icon_size = 2131165951;
        public static int notification_action_text_size = 2131165952;
        public static int notification_big_circle_margin = 2131165953;
        public static int notification_content_margin_start = 2131165954;
        public static int notification_large_icon_height = 2131165955;
        public static int notification_large_icon_width = 2131165956;
        public static int notification_main_column_padding_top = 2131165957;
        public static int notification_media_narrow_margin = 2131165958;
        public static int notification_right_icon_size = 2131165959;
        public static int notification_right_side_padding_top = 2131165960;
        public static int notification_small_icon_background_padding = 2131165961;
        public static int notification_small_icon_size_as_large = 2131165962;
        public static int notification_subtext_size = 2131165963;
        public static int notification_top_pad = 2131165964;
        public static int notification_top_pad_large_text = 2131165965;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2131230983;
        public static int notification_bg = 2131230984;
        public static int notification_bg_low = 2131230985;
        public static int notification_bg_low_normal = 2131230986;
        public static int notification_bg_low_pressed = 2131230987;
        public static int notification_bg_normal = 2131230988;
        public static int notification_bg_normal_pressed = 2131230989;
        public static int notification_icon_background = 2131230990;
        public static int notification_template_icon_bg = 2131230991;
        public static int notification_template_icon_low_bg = 2131230992;
        public static int notification_tile_bg = 2131230993;
        public static int notify_panel_notification_icon_bg = 2131230994;
    }

    public static final class id {
        private id() {
        }

        public static int accessibility_action_clickable_span = 2131361807;
        public static int accessibility_custom_action_0 = 2131361808;
        public static int accessibility_custom_action_1 = 2131361809;
        public static int accessibility_custom_action_10 = 2131361810;
        public static int accessibility_custom_action_11 = 2131361811;
        public static int accessibility_custom_action_12 = 2131361812;
        public static int accessibility_custom_action_13 = 2131361813;
        public static int accessibility_custom_action_14 = 2131361814;
        public static int accessibility_custom_action_15 = 2131361815;
        public static int accessibility_custom_action_16 = 2131361816;
        public static int accessibility_custom_action_17 = 2131361817;
        public static int accessibility_custom_action_18 = 2131361818;
        public static int accessibility_custom_action_19 = 2131361819;
        public static int accessibility_custom_action_2 = 2131361820;
        public static int accessibility_custom_action_20 = 2131361821;
        public static int accessibility_custom_action_21 = 2131361822;
        public static int accessibility_custom_action_22 = 2131361823;
        public static int accessibility_custom_action_23 = 2131361824;
        public static int accessibility_custom_action_24 = 2131361825;
        public static int accessibility_custom_action_25 = 2131361826;
        public static int accessibility_custom_action_26 = 2131361827;
        public static int accessibility_custom_action_27 = 2131361828;
        public static int accessibility_custom_action_28 = 2131361829;
        public static int accessibility_custom_action_29 = 2131361830;
        public static int accessibility_custom_action_3 = 2131361831;
        public static int accessibility_custom_action_30 = 2131361832;
        public static int accessibility_custom_action_31 = 2131361833;
        public static int accessibility_custom_action_4 = 2131361834;
        public static int accessibility_custom_action_5 = 2131361835;
        public static int accessibility_custom_action_6 = 2131361836;
        public static int accessibility_custom_action_7 = 2131361837;
        public static int accessibility_custom_action_8 = 2131361838;
        public static int accessibility_custom_action_9 = 2131361839;
        public static int action_container = 2131361857;
        public static int action_divider = 2131361859;
        public static int action_image = 2131361860;
        public static int action_text = 2131361866;
        public static int actions = 2131361867;
        public static int async = 2131361880;
        public static int blocking = 2131361889;
        public static int chronometer = 2131361922;
        public static int dialog_button = 2131361956;
        public static int forever = 2131362003;
        public static int fragment_container_view_tag = 2131362004;
        public static int icon = 2131362046;
        public static int icon_group = 2131362048;
        public static int info = 2131362055;
        public static int italic = 2131362064;
        public static int line1 = 2131362083;
        public static int line3 = 2131362084;
        public static int normal = 2131362192;
        public static int notification_background = 2131362193;
        public static int notification_main_column = 2131362194;
        public static int notification_main_column_container = 2131362195;
        public static int right_icon = 2131362235;
        public static int right_side = 2131362236;
        public static int special_effects_controller_view_tag = 2131362311;
        public static int tag_accessibility_actions = 2131362338;
        public static int tag_accessibility_clickable_spans = 2131362339;
        public static int tag_accessibility_heading = 2131362340;
        public static int tag_accessibility_pane_title = 2131362341;
        public static int tag_screen_reader_focusable = 2131362345;
        public static int tag_transition_group = 2131362347;
        public static int tag_unhandled_key_event_manager = 2131362348;
        public static int tag_unhandled_key_listeners = 2131362349;
        public static int text = 2131362351;
        public static int text2 = 2131362352;
        public static int time = 2131362378;
        public static int title = 2131362379;
        public static int view_tree_lifecycle_owner = 2131362406;
        public static int view_tree_saved_state_registry_owner = 2131362408;
        public static int view_tree_view_model_store_owner = 2131362409;
        public static int visible_removing_fragment_view_tag = 2131362411;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131427396;
    }

    public static final class layout {
        private layout() {
        }

        public static int custom_dialog = 2131558439;
        public static int notification_action = 2131558551;
        public static int notification_action_tombstone = 2131558552;
        public static int notification_template_custom_big = 2131558559;
        public static int notification_template_icon_group = 2131558560;
        public static int notification_template_part_chronometer = 2131558564;
        public static int notification_template_part_time = 2131558565;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131951976;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2132017640;
        public static int TextAppearance_Compat_Notification_Info = 2132017641;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017643;
        public static int TextAppearance_Compat_Notification_Time = 2132017646;
        public static int TextAppearance_Compat_Notification_Title = 2132017648;
        public static int Widget_Compat_NotificationActionContainer = 2132018007;
        public static int Widget_Compat_NotificationActionText = 2132018008;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968627, 2130969182};
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = new int[]{2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088};
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969080, 2130969089, 2130969090, 2130969091, 2130969777};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] Fragment = new int[]{16842755, 16842960, 16842961};
        public static int Fragment_android_name = 0;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_tag = 2;
        public static int[] FragmentContainerView = new int[]{16842755, 16842961};
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}

package com.daltavan.f1;

// This file is an excerpt of the generated R class for the com.daltavan.f1 package. It shows
// the nested resource classes for strings, styles and XML resources, with their resource IDs.
public final class R {

    public static final class string {
        private string() {
        }

        public static int share_promotion_save_success = 2131690053;

        public static int share_promotion_screenshot_requirement = 2131690054;

        public static int share_promotion_seven_day_condition = 2131690055;

        public static int share_promotion_seven_day_reward = 2131690056;

        public static int share_promotion_share_to = 2131690057;

        public static int share_promotion_title = 2131690058;

        public static int share_promotion_topic_requirement = 2131690059;

        public static int share_promotion_year_condition = 2131690060;

        public static int share_promotion_year_reward = 2131690061;

        public static int standings_career = 2131690062;

        public static int standings_chassis = 2131690063;

        public static int standings_constructor_championships = 2131690064;

        public static int standings_constructor_leader = 2131690065;

        public static int standings_constructor_rankings = 2131690066;

        public static int standings_current_drivers = 2131690067;

        public static int standings_current_season = 2131690068;

        public static int standings_driver_championships = 2131690069;

        public static int standings_driver_code = 2131690070;

        public static int standings_driver_points_wins = 2131690071;

        public static int standings_driver_rankings = 2131690072;

        public static int standings_empty = 2131690073;

        public static int standings_f1_headquarters = 2131690074;

        public static int standings_first_race = 2131690075;

        public static int standings_formula_one = 2131690076;

        public static int standings_headquarters = 2131690077;

        public static int standings_leader = 2131690078;

        public static int standings_podiums = 2131690079;

        public static int standings_points = 2131690080;

        public static int standings_points_label = 2131690081;

        public static int standings_points_unit = 2131690082;

        public static int standings_poles = 2131690083;

        public static int standings_position = 2131690084;

        public static int standings_power_unit = 2131690085;

        public static int standings_recent_five_races = 2131690086;

        public static int standings_season_format = 2131690087;

        public static int standings_seasons = 2131690088;

        public static int standings_since = 2131690089;

        public static int standings_team_history = 2131690090;

        public static int standings_team_history_since_format = 2131690091;

        public static int standings_team_id = 2131690092;

        public static int standings_team_principal = 2131690093;

        public static int standings_two_car_contribution = 2131690094;

        public static int standings_wins = 2131690095;

        public static int tab_news = 2131690102;

        public static int tab_schedule = 2131690103;

        public static int tab_standings = 2131690104;

        public static int tab_widgets = 2131690105;

        public static int track3d_back = 2131690109;

        public static int track3d_circuit_fallback = 2131690110;

        public static int track3d_close = 2131690111;

        public static int track3d_compact_collapse = 2131690112;

        public static int track3d_compact_expand = 2131690113;

        public static int track3d_completed = 2131690114;

        public static int track3d_connection_failed = 2131690115;

        public static int track3d_countdown_hours = 2131690116;

        public static int track3d_countdown_minutes = 2131690117;

        public static int track3d_countdown_seconds = 2131690118;

        public static int track3d_cutoff = 2131690119;

        public static int track3d_elimination_range = 2131690120;

        public static int track3d_grand_prix_fallback = 2131690121;

        public static int track3d_live_track = 2131690122;

        public static int track3d_live_track_25d = 2131690123;

        public static int track3d_red_flag = 2131690124;

        public static int track3d_safety_car = 2131690125;

        public static int track3d_session_fallback = 2131690126;

        public static int track3d_session_starting_soon = 2131690127;

        public static int track3d_session_starts_in = 2131690128;

        public static int track3d_starting_soon = 2131690129;

        public static int track3d_starts_in = 2131690130;

        public static int track3d_table_gap = 2131690131;

        public static int track3d_table_lap = 2131690132;

        public static int track3d_table_rank = 2131690133;

        public static int track3d_table_sector = 2131690134;

        public static int track3d_table_trend = 2131690135;

        public static int track3d_table_tyre = 2131690136;

        public static int track3d_trend_stable = 2131690137;

        public static int track3d_virtual_safety_car = 2131690138;

        public static int track3d_waiting_for_track = 2131690139;

        public static int track3d_weather_direction = 2131690140;

        public static int track3d_weather_precipitation = 2131690141;

        public static int track3d_weather_rain = 2131690142;

        public static int track3d_weather_temperature = 2131690143;

        public static int track3d_weather_wind = 2131690144;

        public static int track3d_yellow_flag = 2131690145;

        public static int tutorial_step_home_1 = 2131690146;

        public static int tutorial_step_home_2 = 2131690147;

        public static int tutorial_step_home_3 = 2131690148;

        public static int tutorial_step_switch_1 = 2131690149;

        public static int tutorial_step_switch_2 = 2131690150;

        public static int weather_rain_chance_short = 2131690151;

        public static int weather_temperature_celsius = 2131690152;

        public static int weather_temperature_range = 2131690153;

        public static int weather_wind_kmh_short = 2131690154;

        public static int wechat_save_alert_ok = 2131690155;

        public static int wechat_save_alert_title = 2131690156;

        public static int wechat_save_failure = 2131690157;

        public static int wechat_save_success = 2131690158;

        public static int wechat_support_hint = 2131690159;

        public static int wechat_support_title = 2131690160;

        public static int widget_expires_on = 2131690161;

        public static int widget_gallery_battle_desc = 2131690162;

        public static int widget_gallery_battle_title = 2131690163;

        public static int widget_gallery_countdown_desc = 2131690164;

        public static int widget_gallery_countdown_title = 2131690165;

        public static int widget_gallery_driver_desc = 2131690166;

        public static int widget_gallery_driver_title = 2131690167;

        public static int widget_gallery_how_to_add_banner_desc = 2131690168;

        public static int widget_gallery_how_to_add_banner_title = 2131690169;

        public static int widget_gallery_news_desc = 2131690170;

        public static int widget_gallery_news_title = 2131690171;

        public static int widget_gallery_progress_desc = 2131690172;

        public static int widget_gallery_progress_title = 2131690173;

        public static int widget_gallery_schedule_desc = 2131690174;

        public static int widget_gallery_schedule_title = 2131690175;

        public static int widget_gallery_settings_banner_desc = 2131690176;

        public static int widget_gallery_settings_banner_title = 2131690177;

        public static int widget_gallery_swipe_more = 2131690178;

        public static int widget_gallery_team_desc = 2131690179;

        public static int widget_gallery_team_title = 2131690180;

        public static int widget_gallery_timeline_desc = 2131690181;

        public static int widget_gallery_timeline_title = 2131690182;

        public static int widget_go_plus_fallback = 2131690183;

        public static int widget_go_plus_member = 2131690184;

        public static int widget_group_custom_title = 2131690185;

        public static int widget_group_favorite_driver_title = 2131690186;

        public static int widget_group_favorite_team_title = 2131690187;

        public static int widget_group_my_team_xl_title = 2131690188;

        public static int widget_group_news_title = 2131690189;

        public static int widget_group_race_countdown_title = 2131690190;

        public static int widget_group_race_schedule_title = 2131690191;

        public static int widget_group_season_progress_title = 2131690192;

        public static int widget_group_team_battle_title = 2131690193;

        public static int widget_join_member = 2131690194;

        public static int widget_lifetime_member = 2131690195;

        public static int widget_live_preview_elim_label = 2131690196;

        public static int widget_live_preview_gp_japan = 2131690197;

        public static int widget_live_preview_gp_shanghai = 2131690198;

        public static int widget_live_preview_in_progress = 2131690199;

        public static int widget_live_preview_session_race = 2131690200;

        public static int widget_live_preview_starts_in = 2131690201;

        public static int widget_live_preview_waiting_hint = 2131690202;

        public static int widget_live_state_countdown = 2131690203;

        public static int widget_live_state_finished = 2131690204;

        public static int widget_live_state_practice = 2131690205;

        public static int widget_live_state_qualifying = 2131690206;

        public static int widget_live_state_race = 2131690207;

        public static int widget_live_state_waiting = 2131690208;

        public static int widget_living_locked = 2131690209;

        public static int widget_login_subtitle = 2131690210;

        public static int widget_login_unlock = 2131690211;

        public static int widget_settings_auto_live_activity = 2131690212;

        public static int widget_settings_custom_widget = 2131690213;

        public static int widget_settings_custom_widget_desc = 2131690214;

        public static int widget_settings_favorite_title = 2131690215;

        public static int widget_settings_how_to_add = 2131690216;

        public static int widget_settings_how_to_add_desc = 2131690217;

        public static int widget_settings_lock_style = 2131690218;

        public static int widget_settings_lock_style_solid = 2131690219;

        public static int widget_subscribe_button = 2131690220;

        public static int widget_subscribe_unlock = 2131690221;

        public static int widget_subscribe_unlock_small = 2131690222;

        public static int widget_theme_classic = 2131690223;

        public static int widget_theme_classic_go = 2131690224;

        public static int widget_theme_flame = 2131690225;

        public static int widget_theme_flame_go = 2131690226;

        public static int widget_theme_gradient = 2131690227;

        public static int widget_theme_gradient_go = 2131690228;

        public static int widget_theme_graffiti = 2131690229;

        public static int widget_theme_graffiti_go = 2131690230;

        public static int widget_theme_helmet = 2131690231;

        public static int widget_theme_helmet_go = 2131690232;

        public static int widget_theme_membership_gate_notice = 2131690233;

        public static int widget_theme_scenery = 2131690234;

        public static int widget_theme_scenery_go = 2131690235;

        public static int widget_theme_signature = 2131690236;

        public static int widget_theme_signature_go = 2131690237;

        public static int widget_unlock_themes = 2131690238;

        public static int widgets_choose_driver = 2131690239;

        public static int widgets_choose_team = 2131690240;

        public static int widgets_classic_schedule_desc = 2131690241;

        public static int widgets_classic_schedule_large = 2131690242;

        public static int widgets_classic_schedule_medium = 2131690243;

        public static int widgets_classic_schedule_small = 2131690244;

        public static int widgets_custom = 2131690245;

        public static int widgets_custom_desc = 2131690246;

        public static int widgets_custom_title = 2131690247;

        public static int widgets_day_unit = 2131690248;

        public static int widgets_deferred = 2131690249;

        public static int widgets_driver = 2131690250;

        public static int widgets_driver_chart_large = 2131690251;

        public static int widgets_driver_fallback_code = 2131690252;

        public static int widgets_driver_flame_large = 2131690253;

        public static int widgets_driver_flame_large_description = 2131690254;

        public static int widgets_driver_flame_medium = 2131690255;

        public static int widgets_driver_flame_medium_description = 2131690256;

        public static int widgets_driver_flame_small = 2131690257;

        public static int widgets_driver_flame_small_description = 2131690258;

        public static int widgets_driver_hero_small = 2131690259;

        public static int widgets_driver_large = 2131690260;

        public static int widgets_driver_medium = 2131690261;

        public static int widgets_driver_overview_desc = 2131690262;

        public static int widgets_driver_overview_large = 2131690263;

        public static int widgets_driver_overview_medium = 2131690264;

        public static int widgets_driver_overview_small = 2131690265;

        public static int widgets_driver_ranking_medium = 2131690266;

        public static int widgets_driver_signature_large = 2131690267;

        public static int widgets_driver_signature_large_description = 2131690268;

        public static int widgets_driver_signature_medium = 2131690269;

        public static int widgets_driver_signature_medium_description = 2131690270;

        public static int widgets_driver_signature_replay = 2131690271;

        public static int widgets_driver_signature_small = 2131690272;

        public static int widgets_driver_signature_small_description = 2131690273;

        public static int widgets_driver_small = 2131690274;

        public static int widgets_driver_snapshot_large = 2131690275;

        public static int widgets_driver_snapshot_medium = 2131690276;

        public static int widgets_driver_snapshot_small = 2131690277;

        public static int widgets_driver_standings_large = 2131690278;

        public static int widgets_driver_stats_medium = 2131690279;

        public static int widgets_favorite_driver = 2131690280;

        public static int widgets_favorite_driver_section = 2131690281;

        public static int widgets_favorite_team = 2131690282;

        public static int widgets_favorite_team_section = 2131690283;

        public static int widgets_favorites = 2131690284;

        public static int widgets_free = 2131690285;

        public static int widgets_free_desc = 2131690286;

        public static int widgets_free_title = 2131690287;

        public static int widgets_goplus_desc = 2131690288;

        public static int widgets_goplus_title = 2131690289;

        public static int widgets_gp_completed = 2131690290;

        public static int widgets_hour_unit = 2131690291;

        public static int widgets_live_timing_preview = 2131690292;

        public static int widgets_minute_unit = 2131690293;

        public static int widgets_my_team_extra_large = 2131690294;

        public static int widgets_my_team_extra_large_desc = 2131690295;

        public static int widgets_news_description = 2131690296;

        public static int widgets_news_large = 2131690297;

        public static int widgets_news_medium = 2131690298;

        public static int widgets_news_small = 2131690299;

        public static int widgets_pin_failed = 2131690300;

        public static int widgets_pin_unsupported = 2131690301;

        public static int widgets_podiums = 2131690302;

        public static int widgets_points = 2131690303;

        public static int widgets_points_short = 2131690304;

        public static int widgets_poles = 2131690305;

        public static int widgets_position = 2131690306;

        public static int widgets_position_short = 2131690307;

        public static int widgets_preview = 2131690308;

        public static int widgets_preview_china_circuit = 2131690309;

        public static int widgets_preview_china_dates = 2131690310;

        public static int widgets_preview_favorite_driver_name = 2131690311;

        public static int widgets_preview_favorite_team_name = 2131690312;

        public static int widgets_progress_medium = 2131690313;

        public static int widgets_race_agenda_medium = 2131690314;

        public static int widgets_race_countdown_large = 2131690315;

        public static int widgets_race_countdown_medium = 2131690316;

        public static int widgets_race_countdown_small = 2131690317;

        public static int widgets_race_future_large = 2131690318;

        public static int widgets_race_hero_medium = 2131690319;

        public static int widgets_race_hero_small = 2131690320;

        public static int widgets_race_large = 2131690321;

        public static int widgets_race_medium = 2131690322;

        public static int widgets_race_scenery = 2131690323;

        public static int widgets_race_scenery_description = 2131690324;

        public static int widgets_race_scenery_empty_session = 2131690325;

        public static int widgets_race_scenery_empty_title = 2131690326;

        public static int widgets_race_scenery_large = 2131690327;

        public static int widgets_race_scenery_medium = 2131690328;

        public static int widgets_race_schedule_section = 2131690329;

        public static int widgets_race_small = 2131690330;

        public static int widgets_race_track_schedule_medium = 2131690331;

        public static int widgets_race_track_small = 2131690332;

        public static int widgets_race_weekend = 2131690333;

        public static int widgets_race_weekend_track = 2131690334;

        public static int widgets_races_completed = 2131690335;

        public static int widgets_schedule = 2131690336;

        public static int widgets_schedule_graffiti = 2131690337;

        public static int widgets_schedule_graffiti_unavailable = 2131690338;

        public static int widgets_season_progress_bar_desc = 2131690339;

        public static int widgets_season_progress_bar_medium = 2131690340;

        public static int widgets_season_progress_bar_small = 2131690341;

        public static int widgets_season_progress_preview_sample = 2131690342;

        public static int widgets_season_progress_snapshot_preview_race = 2131690343;

        public static int widgets_season_progress_snapshot_small = 2131690344;

        public static int widgets_season_progress_summary = 2131690345;

        public static int widgets_season_schedule_large = 2131690346;

        public static int widgets_tab_large = 2131690347;

        public static int widgets_tab_living = 2131690348;

        public static int widgets_tab_medium = 2131690349;

        public static int widgets_tab_small = 2131690350;

        public static int widgets_team = 2131690351;

        public static int widgets_team_battle_helmet_large = 2131690352;

        public static int widgets_team_battle_helmet_medium = 2131690353;

        public static int widgets_team_battle_large = 2131690354;

        public static int widgets_team_battle_medium = 2131690355;

        public static int widgets_team_driver_small = 2131690356;

        public static int widgets_team_large = 2131690357;

        public static int widgets_team_medium = 2131690358;

        public static int widgets_team_small = 2131690359;

        public static int widgets_team_snapshot_large = 2131690360;

        public static int widgets_team_snapshot_medium = 2131690361;

        public static int widgets_team_snapshot_small = 2131690362;

        public static int widgets_title = 2131690363;

        public static int widgets_wins = 2131690364;
    }

    public static final class style {
        private style() {
        }

        public static int SeasonScheduleLargeRoundFlag = 2131755199;

        public static int SeasonScheduleLargeRoundHighlight = 2131755200;

        public static int SeasonScheduleLargeRoundSlot = 2131755201;

        public static int SeasonScheduleLargeRoundSlotLast = 2131755202;

        public static int Theme_GridOne = 2131755281;

        public static int WidgetLargeSessionRow = 2131755366;

        public static int WidgetLargeSessionSubtitle = 2131755367;

        public static int WidgetLargeSessionTextColumn = 2131755368;

        public static int WidgetLargeSessionTitle = 2131755369;

        public static int WidgetLargeSessionWeather = 2131755370;

        public static int WidgetSessionRow = 2131755371;

        public static int WidgetSessionSubtitle = 2131755372;

        public static int WidgetSessionTextColumn = 2131755373;

        public static int WidgetSessionTitle = 2131755374;

        public static int WidgetSessionWeather = 2131755375;
    }

    public static final class xml {
        private xml() {
        }

        public static int classic_schedule_large_widget_info = 2131886080;

        public static int classic_schedule_medium_widget_info = 2131886081;

        public static int classic_schedule_small_widget_info = 2131886082;

        public static int custom_widget_medium_widget_info = 2131886083;

        public static int custom_widget_small_widget_info = 2131886084;

        public static int driver_chart_large_widget_info = 2131886085;

        public static int driver_large_widget_info = 2131886086;

        public static int driver_overview_large_widget_info = 2131886087;

        public static int driver_overview_medium_widget_info = 2131886088;

        public static int driver_overview_small_widget_info = 2131886089;

        public static int driver_ranking_medium_widget_info = 2131886090;

        public static int driver_signature_large_widget_info = 2131886091;

        public static int driver_signature_medium_widget_info = 2131886092;

        public static int driver_signature_small_widget_info = 2131886093;

        public static int driver_standings_large_widget_info = 2131886094;

        public static int driver_timeline_widget_info = 2131886095;

        public static int favorite_driver_hero_small_widget_info = 2131886096;

        public static int favorite_driver_medium_widget_info = 2131886097;

        public static int favorite_driver_small_widget_info = 2131886098;

        public static int favorite_driver_snapshot_large_widget_info = 2131886099;

        public static int favorite_driver_snapshot_medium_widget_info = 2131886100;

        public static int favorite_driver_snapshot_small_widget_info = 2131886101;

        public static int favorite_driver_stats_medium_widget_info = 2131886102;

        public static int favorite_driver_widget_info = 2131886103;

        public static int favorite_team_snapshot_large_widget_info = 2131886104;

        public static int favorite_team_snapshot_medium_widget_info = 2131886105;

        public static int favorite_team_snapshot_small_widget_info = 2131886106;

        public static int favorite_team_widget_info = 2131886107;

        public static int file_paths = 2131886108;

        public static int gridone_widget_info = 2131886109;

        public static int my_team_extra_large_widget_info = 2131886110;

        public static int news_large_widget_info = 2131886111;

        public static int news_medium_widget_info = 2131886112;

        public static int news_small_widget_info = 2131886113;

        public static int news_widget_info = 2131886114;

        public static int race_countdown_large_widget_info = 2131886115;

        public static int race_countdown_medium_widget_info = 2131886116;

        public static int race_countdown_small_widget_info = 2131886117;

        public static int race_countdown_widget_info = 2131886118;

        public static int race_future_large_widget_info = 2131886119;

        public static int race_hero_medium_widget_info = 2131886120;

        public static int race_hero_small_widget_info = 2131886121;

        public static int race_large_widget_info = 2131886122;

        public static int race_scenery_large_widget_info = 2131886123;

        public static int race_scenery_medium_widget_info = 2131886124;

        public static int race_scenery_small_widget_info = 2131886125;

        public static int race_schedule_widget_info = 2131886126;

        public static int race_track_schedule_medium_widget_info = 2131886127;

        public static int race_track_small_widget_info = 2131886128;

        public static int season_progress_bar_medium_widget_info = 2131886129;

        public static int season_progress_bar_small_widget_info = 2131886130;

        public static int season_progress_medium_widget_info = 2131886131;

        public static int season_progress_snapshot_small_widget_info = 2131886132;

        public static int season_progress_widget_info = 2131886133;

        public static int season_schedule_large_widget_info = 2131886134;

        public static int team_battle_large_widget_info = 2131886135;

        public static int team_battle_medium_widget_info = 2131886136;

        public static int team_battle_widget_info = 2131886137;

        public static int team_driver_small_widget_info = 2131886138;

        public static int team_large_widget_info = 2131886139;

        public static int team_medium_widget_info = 2131886140;

        public static int team_small_widget_info = 2131886141;
    }
}

package cn.brirarex.prismera;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_background = 0x7f0a0001;

    public static int ic_launcher_foreground = 0x7f0a0002;

    public static int ic_launcher_monochrome = 0x7f0a0003;

    private mipmap() {}
  }

  public static final class string {
    public static int a11y_count_comment = 0x7f0c0000;

    public static int a11y_count_favorite = 0x7f0c0001;

    public static int a11y_count_like = 0x7f0c0002;

    public static int a11y_image_reset = 0x7f0c0003;

    public static int a11y_image_zoom = 0x7f0c0004;

    public static int a11y_loading = 0x7f0c0005;

    public static int a11y_muted = 0x7f0c0006;

    public static int a11y_note_image = 0x7f0c0007;

    public static int a11y_pause = 0x7f0c0008;

    public static int a11y_paused = 0x7f0c0009;

    public static int a11y_play = 0x7f0c000a;

    public static int a11y_playback_position = 0x7f0c000b;

    public static int a11y_playing = 0x7f0c000c;

    public static int a11y_reader_long_image = 0x7f0c000d;

    public static int a11y_sound_on = 0x7f0c000e;

    public static int a11y_video = 0x7f0c000f;

    public static int action_clear = 0x7f0c0010;

    public static int action_comment = 0x7f0c0011;

    public static int action_exit_fullscreen = 0x7f0c0012;

    public static int action_favorite = 0x7f0c0013;

    public static int action_fullscreen = 0x7f0c0014;

    public static int action_like = 0x7f0c0015;

    public static int action_mute = 0x7f0c0016;

    public static int action_share = 0x7f0c0017;

    public static int anonymous_user = 0x7f0c001b;

    public static int app_name = 0x7f0c001c;

    public static int ask_agree_prefix = 0x7f0c001d;

    public static int ask_anonymous_hint = 0x7f0c001e;

    public static int ask_email = 0x7f0c001f;

    public static int ask_email_hint = 0x7f0c0020;

    public static int ask_entry = 0x7f0c0021;

    public static int ask_from = 0x7f0c0022;

    public static int ask_gender = 0x7f0c0023;

    public static int ask_gender_mr = 0x7f0c0024;

    public static int ask_gender_ms = 0x7f0c0025;

    public static int ask_gender_other = 0x7f0c0026;

    public static int ask_guide_link = 0x7f0c0027;

    public static int ask_nickname = 0x7f0c0028;

    public static int ask_nickname_hint = 0x7f0c0029;

    public static int ask_public_hint = 0x7f0c002a;

    public static int ask_question = 0x7f0c002b;

    public static int ask_required_hint = 0x7f0c002c;

    public static int ask_submit = 0x7f0c002d;

    public static int ask_success_body = 0x7f0c002e;

    public static int ask_success_title = 0x7f0c002f;

    public static int ask_title = 0x7f0c0030;

    public static int back = 0x7f0c0031;

    public static int badge_pinned = 0x7f0c0032;

    public static int badge_video = 0x7f0c0033;

    public static int cache_clear = 0x7f0c0034;

    public static int cache_desc = 0x7f0c0035;

    public static int cache_label = 0x7f0c0036;

    public static int filter_all = 0x7f0c0077;

    public static int filter_article = 0x7f0c0078;

    public static int filter_material = 0x7f0c0079;

    public static int filter_news = 0x7f0c007a;

    public static int filter_other = 0x7f0c007b;

    public static int filter_video = 0x7f0c007c;

    public static int like_count = 0x7f0c007f;

    public static int list_empty = 0x7f0c0080;

    public static int list_no_more = 0x7f0c0081;

    public static int load_failed = 0x7f0c0082;

    public static int mine_placeholder = 0x7f0c00c5;

    public static int note_detail_title = 0x7f0c00c8;

    public static int note_edited = 0x7f0c00c9;

    public static int note_location = 0x7f0c00ca;

    public static int note_readonly_hint = 0x7f0c00cb;

    public static int ok = 0x7f0c00cc;

    public static int playback_auto_play = 0x7f0c00cd;

    public static int playback_continuous = 0x7f0c00ce;

    public static int playback_default_muted = 0x7f0c00cf;

    public static int playback_loop = 0x7f0c00d0;

    public static int playback_prefer_low = 0x7f0c00d1;

    public static int playback_prefetch_desc = 0x7f0c00d2;

    public static int playback_prefetch_next = 0x7f0c00d3;

    public static int playback_quality = 0x7f0c00d4;

    public static int playback_quality_auto = 0x7f0c00d5;

    public static int playback_quality_desc = 0x7f0c00d6;

    public static int playback_quality_high = 0x7f0c00d7;

    public static int playback_quality_low = 0x7f0c00d8;

    public static int playback_rate = 0x7f0c00d9;

    public static int playback_rate_desc = 0x7f0c00da;

    public static int playback_settings_title = 0x7f0c00db;

    public static int playback_switches_desc = 0x7f0c00dc;

    public static int playback_wifi_only = 0x7f0c00dd;

    public static int pull_next = 0x7f0c00de;

    public static int pull_no_next = 0x7f0c00df;

    public static int pull_no_prev = 0x7f0c00e0;

    public static int pull_prev = 0x7f0c00e1;

    public static int pull_release = 0x7f0c00e2;

    public static int qna_answer_label = 0x7f0c00e3;

    public static int qna_article_id = 0x7f0c00e4;

    public static int qna_article_loading = 0x7f0c00e5;

    public static int qna_article_unavailable = 0x7f0c00e6;

    public static int qna_question_label = 0x7f0c00e7;

    public static int qna_readonly_hint = 0x7f0c00e8;

    public static int qna_related_articles = 0x7f0c00e9;

    public static int retry = 0x7f0c00ec;

    public static int scope_article = 0x7f0c00ed;

    public static int scope_note = 0x7f0c00ee;

    public static int scope_qna = 0x7f0c00ef;

    public static int search_history = 0x7f0c00f0;

    public static int search_no_result = 0x7f0c00f1;

    public static int search_title = 0x7f0c00f2;

    public static int settings_title = 0x7f0c00f4;

    public static int share_from_app = 0x7f0c00f5;

    public static int skeleton_hint = 0x7f0c00f6;

    public static int tab_discovery = 0x7f0c00fe;

    public static int tab_feed = 0x7f0c00ff;

    public static int tab_mine = 0x7f0c0100;

    public static int tab_qna = 0x7f0c0101;

    public static int untitled = 0x7f0c0105;

    public static int update_available_title = 0x7f0c0106;

    public static int update_downloading = 0x7f0c0107;

    public static int update_downloading_hint = 0x7f0c0108;

    public static int update_failed_title = 0x7f0c0109;

    public static int update_install_hint = 0x7f0c010a;

    public static int update_later = 0x7f0c010b;

    public static int update_now = 0x7f0c010c;

    public static int update_progress = 0x7f0c010d;

    public static int update_required_title = 0x7f0c010e;

    public static int update_version_line = 0x7f0c010f;

    public static int video_buffering = 0x7f0c0110;

    public static int video_load_failed = 0x7f0c0111;

    public static int video_slow_network = 0x7f0c0112;

    private string() {}
  }

  public static final class style {
    public static int Theme_PrismEra = 0x7f0d002e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0f0000;

    public static int file_paths = 0x7f0f0001;

    private xml() {}
  }
}

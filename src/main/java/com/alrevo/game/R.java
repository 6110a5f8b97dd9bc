package com.alrevo.game;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int coral = 0x7f05003a;

    public static int dark_bg = 0x7f05003b;

    public static int dark_gold = 0x7f05003c;

    public static int gold = 0x7f05006b;

    public static int purple = 0x7f0502e8;

    public static int sky_blue = 0x7f0502ef;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_city = 0x7f070079;

    public static int bg_column_panel = 0x7f07007a;

    public static int bg_desert = 0x7f07007b;

    public static int bg_entry_card = 0x7f07007c;

    public static int bg_entry_card_top = 0x7f07007d;

    public static int bg_header_row = 0x7f07007e;

    public static int bg_jungle = 0x7f07007f;

    public static int bg_leaderboard = 0x7f070080;

    public static int bg_space = 0x7f070081;

    public static int btn_back = 0x7f070082;

    public static int char_cute_robot = 0x7f07008b;

    public static int char_cute_robot_dead = 0x7f07008c;

    public static int char_cute_robot_duck = 0x7f07008d;

    public static int char_cute_robot_jump = 0x7f07008e;

    public static int char_cute_robot_repaired = 0x7f07008f;

    public static int char_fire_demon = 0x7f070090;

    public static int char_fire_demon_dead = 0x7f070091;

    public static int char_fire_demon_duck = 0x7f070092;

    public static int char_fire_demon_jump = 0x7f070093;

    public static int char_little_alien = 0x7f070094;

    public static int char_little_alien_dead = 0x7f070095;

    public static int char_little_alien_duck = 0x7f070096;

    public static int char_little_alien_jump = 0x7f070097;

    public static int char_ninja_cat = 0x7f070098;

    public static int char_ninja_cat_dead = 0x7f070099;

    public static int char_ninja_cat_duck = 0x7f07009a;

    public static int char_ninja_cat_jump = 0x7f07009b;

    public static int char_ocean_blob = 0x7f07009c;

    public static int char_ocean_blob_dead = 0x7f07009d;

    public static int char_ocean_blob_duck = 0x7f07009e;

    public static int char_ocean_blob_jump = 0x7f07009f;

    public static int char_warrior_princess = 0x7f0700a0;

    public static int char_warrior_princess_dead = 0x7f0700a1;

    public static int char_warrior_princess_duck = 0x7f0700a2;

    public static int char_warrior_princess_jump = 0x7f0700a3;

    public static int ic_launcher_background = 0x7f0700c8;

    public static int ic_launcher_foreground = 0x7f0700c9;

    public static int item_coin = 0x7f0700d2;

    public static int item_double_score = 0x7f0700d3;

    public static int item_magnet = 0x7f0700d4;

    public static int item_shield = 0x7f0700d5;

    public static int item_slow_motion = 0x7f0700d6;

    public static int obstacle_anim_1 = 0x7f070120;

    public static int obstacle_anim_2 = 0x7f070121;

    public static int obstacle_anim_3 = 0x7f070122;

    public static int obstacle_anim_4 = 0x7f070123;

    public static int obstacle_anim_5 = 0x7f070124;

    public static int obstacle_img_1 = 0x7f070125;

    public static int obstacle_img_2 = 0x7f070126;

    public static int obstacle_img_3 = 0x7f070127;

    public static int obstacle_img_4 = 0x7f070128;

    public static int obstacle_img_5 = 0x7f070129;

    public static int obstacle_img_6 = 0x7f07012a;

    public static int obstacle_img_7 = 0x7f07012b;

    public static int obstacle_img_8 = 0x7f07012c;

    public static int pet_stage_0 = 0x7f07012d;

    public static int pet_stage_1 = 0x7f07012e;

    public static int pet_stage_2 = 0x7f07012f;

    public static int pet_stage_3 = 0x7f070130;
  }

  public static final class id {
    private id() {}

    public static int btnBack = 0x7f080064;

    public static int btnDailyBonusClose = 0x7f080065;

    public static int btnMenu = 0x7f080066;

    public static int btnPlayAgain = 0x7f080067;

    public static int btnScores = 0x7f080068;

    public static int btnShare = 0x7f080069;

    public static int columnGap = 0x7f080081;

    public static int dailyBonusBanner = 0x7f080092;

    public static int gameOverOverlay = 0x7f0800d2;

    public static int gameView = 0x7f0800d3;

    public static int leftColumn = 0x7f0800f7;

    public static int rightColumn = 0x7f08017e;

    public static int root = 0x7f080182;

    public static int rootLayout = 0x7f080183;

    public static int tvBestScore = 0x7f0801f1;

    public static int tvDailyBonus = 0x7f0801f2;

    public static int tvFinalCoins = 0x7f0801f3;

    public static int tvFinalScore = 0x7f0801f4;

    public static int tvNewRecord = 0x7f0801f5;

    public static int tvTitle = 0x7f0801f6;

    public static int tvTotalCoins = 0x7f0801f7;
  }

  public static final class layout {
    private layout() {}

    public static int activity_leaderboard = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f0f0002;

    public static int third_party_license_metadata = 0x7f0f0004;

    public static int third_party_licenses = 0x7f0f0005;
  }

  public static final class string {
    private string() {}

    public static int achievement_first_run = 0x7f100023;

    public static int app_name = 0x7f100025;

    public static int game_services_project_id = 0x7f100047;

    public static int leaderboard_highscores = 0x7f10004b;

    public static int shortcut_play = 0x7f1000c0;
  }

  public static final class style {
    private style() {}

    public static int Theme_AlreVo = 0x7f110272;

    public static int Theme_AlreVo_Fullscreen = 0x7f110273;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int file_paths = 0x7f130002;

    public static int shortcuts = 0x7f130003;
  }
}

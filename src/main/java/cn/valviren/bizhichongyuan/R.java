package cn.valviren.bizhichongyuan;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 2131034120;

    private drawable() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2130903045;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;

    private mipmap() {}
  }

  public static final class xml {
    public static int backup_rules = 2131623936;
    public static int data_extraction_rules = 2131623937;
    public static int wallpaper = 2131623940;
    public static int file_provider_paths = 2131623938;

    private xml() {}
  }

  public static final class raw {
    public static int bgm_main = 2131361792;
    public static int sfx_pick = 2131361793;
    public static int sfx_snap = 2131361794;
    public static int sfx_tap = 2131361795;
    public static int sfx_tick = 2131361796;
    public static int sfx_win = 2131361797;
    public static int sfx_wrong = 2131361798;

    private raw() {}
  }

  public static final class style {
    public static int Theme_BiZhiChongYuan = 2131492894;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2131427329;
    public static int cd_app_logo = 2131427337;
    public static int cd_rank = 2131427338;
    public static int cd_settings = 2131427339;
    public static int home_card_gallery_action = 2131427345;
    public static int home_card_gallery_title = 2131427346;
    public static int home_card_prism_action = 2131427347;
    public static int home_card_prism_desc = 2131427348;
    public static int home_card_prism_title = 2131427349;
    public static int home_footer = 2131427350;
    public static int home_howto_1 = 2131427351;
    public static int home_howto_2 = 2131427352;
    public static int home_howto_3 = 2131427353;
    public static int home_link_agreement = 2131427354;
    public static int home_link_privacy = 2131427355;
    public static int home_subtitle = 2131427356;
    public static int wallpaper_desc = 2131427432;

    private string() {}
  }
}

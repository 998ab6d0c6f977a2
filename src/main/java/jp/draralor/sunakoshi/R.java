package jp.draralor.sunakoshi;

public final class R {

  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131296256;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_siren = 2130837504;
    public static int mochi_slime = 2130837505;
    public static int widget_bg = 2130837506;
  }

  public static final class id {
    private id() {}
    public static int widget_current = 2130903040;
    public static int widget_data_area = 2130903041;
    public static int widget_login_guide = 2130903042;
    public static int widget_note = 2130903043;
    public static int widget_obs_time = 2130903044;
    public static int widget_plus12 = 2130903045;
    public static int widget_plus12_time = 2130903046;
    public static int widget_plus6 = 2130903047;
    public static int widget_plus6_time = 2130903048;
    public static int widget_refresh = 2130903049;
    public static int widget_root = 2130903050;
    public static int widget_severity = 2130903051;
    public static int widget_station = 2130903052;
    public static int widget_trend = 2130903053;
  }

  public static final class layout {
    private layout() {}
    public static int widget_layout = 2130968576;
    public static int widget_layout_small = 2130968577;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131034112;
    public static int ic_launcher_foreground = 2131034113;
  }

  public static final class raw {
    private raw() {}
    public static int alarm_beep = 2131099648;
    public static int alarm_bell = 2131099649;
    public static int alarm_chime = 2131099650;
    public static int alarm_siren = 2131099651;
    public static int chime_pinpoon = 2131099652;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131165184;
    public static int widget_description = 2131165185;
    public static int widget_label_large = 2131165186;
    public static int widget_label_small = 2131165187;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2131230720;
    public static int widget_info = 2131230721;
    public static int widget_info_small = 2131230722;
  }
}

package top.belretix.ajhir;

public final class R {
  private R() {}

  public static final class drawable {
    public static int splash_bg_gradient = 2131230853;
    public static int ic_launcher_background = 2131230836;
    public static int ic_launcher_logo = 2131230838;
    public static int ic_launcher_foreground = 2131230837;
    public static int ic_stat_notify = 2131230839;
    public static int splash_ring = 2131230857;
    public static int splash_progress_track = 2131230856;
    public static int splash_progress_indeterminate = 2131230855;
    public static int splash_logo = 2131230854;

    private drawable() {}
  }

  public static final class id {
    public static int splash_logo = 2131296406;
    public static int splash_spinner = 2131296408;
    public static int splash_title = 2131296409;
    public static int splash = 2131296405;
    public static int splash_ring_outer = 2131296407;
    public static int webview = 2131296450;

    private id() {}
  }

  public static final class string {
    public static int splash_tagline = 2131689547;
    public static int ajhir_retry = 2131689548;
    public static int google_storage_bucket = 2131689543;
    public static int app_name = 2131689500;
    public static int google_app_id = 2131689541;
    public static int google_crash_reporting_api_key = 2131689542;
    public static int project_id = 2131689544;
    public static int splash_logo_desc = 2131689546;
    public static int gcm_defaultSenderId = 2131689536;
    public static int google_api_key = 2131689540;

    private string() {}
  }

  public static final class color {
    public static int splash_accent = 2131099742;
    public static int ic_launcher_background = 2131099713;
    public static int splash_background = 2131099743;
    public static int splash_text = 2131099744;

    private color() {}
  }

  public static final class style {
    public static int Theme_ajhir = 2131755274;
    public static int Theme_ajhir_Splash = 2131755275;
    public static int Theme_Ajhir_AlertDialog = 2131755276;

    private style() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;
    public static int view_splash = 2131492907;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher_round = 2131558401;
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class xml {
    public static int network_security_config = 2131886080;

    private xml() {}
  }
}

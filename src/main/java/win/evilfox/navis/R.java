package win.evilfox.navis;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int accent = 0x7f050019;
    public static int accent_deep = 0x7f05001a;
    public static int bg_end = 0x7f050023;
    public static int bg_start = 0x7f050024;
    public static int ink = 0x7f050063;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_fg = 0x7f070090;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001c;
    public static int vpn_notification_channel = 0x7f0f00f4;
    public static int vpn_notification_connected = 0x7f0f00f5;
    public static int vpn_notification_title = 0x7f0f00f6;
  }

  public static final class style {
    private style() {}
    public static int Theme_Navis = 0x7f100279;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f120000;
  }
}

package org.telvirel.labelmaker;

/**
 * Master class for app resources (images, colors, strings, etc.).
 */
public final class R {

  private R() {}

  /**
   * Drawable assets.
   */
  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
  }

  /**
   * Colors assets.
   */
  public static final class color {

    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  /**
   * Mipmap assets.
   */
  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  /**
   * String assets.
   */
  public static final class string {

    private string() {}

    public static int app_name = 0x7f090001;
  }

  /**
   * Style assets.
   */
  public static final class style {

    private style() {}

    public static int Theme_LabelMaker = 0x7f0a000a;
  }
}

package unnamed;

/**
 * Colours of the current theme, set by ReaderCanvas.applyColorTheme.
 */
final class Theme
{
  static int primaryColor;
  static int secondaryColor;
  static int accentColor;
}

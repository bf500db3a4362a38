/*
 * Both ids are public, static and non-final, so any caller can overwrite them before they are
 * read.
 */
package app.media;

import app.shell.R;

/** Resource ids, assignable at runtime. */
public abstract class ShellResourceIds {
    public static int themeResId = R.string.theme;
    public static int launchThemeResId = R.string.launch_theme;
}

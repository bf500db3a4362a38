/*
 * Both ids are public, static and non-final, so any caller can overwrite them before they are
 * read.
 */
package app.media;

/** Resource ids, assignable at runtime. */
public abstract class ShellResourceIds {
    public static int themeResId = 2131755037;
    public static int launchThemeResId = 2131755083;
}

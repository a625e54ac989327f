/*
 * The plugin's language setting. StauLocale resolves AUTO against the IDE locale and fixes EN and
 * ES.
 */
package stau.metro.i18n;

public enum PluginLanguage {
    AUTO, EN, ES
}

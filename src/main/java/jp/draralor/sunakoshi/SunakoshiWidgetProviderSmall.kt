/*
 * Small widget variant that reuses SunakoshiWidgetProvider and overrides only layoutRes with the
 * small layout.
 */
package jp.draralor.sunakoshi

class SunakoshiWidgetProviderSmall : SunakoshiWidgetProvider() {
    override val layoutRes: Int = R.layout.widget_layout_small
}

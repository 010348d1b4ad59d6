/*
 * Turns a Material icon name into an image address by searching the category arrays in a map for
 * that name. The name and the category that holds it are both put into the path. Only the
 * navigation category is registered, so any other name finds nothing.
 */
package com.ralvovio.demo.ui

object MaterialManager {
    /**
     * Icon names in the navigation category. url matches the requested name exactly against these
     * entries.
     */
    private val navigation = arrayOf("apps",
            "arrow_back",
            "arrow_back_ios",
            "arrow_downward",
            "arrow_drop_down",
            "arrow_drop_down_circle",
            "arrow_drop_up",
            "arrow_forward",
            "arrow_forward_ios",
            "arrow_left",
            "arrow_right",
            "arrow_upward",
            "campaign",
            "cancel",
            "check",
            "chevron_left",
            "chevron_right",
            "close",
            "double_arrow",
            "east",
            "expand_less",
            "expand_more",
            "first_page",
            "fullscreen",
            "fullscreen_exit",
            "home_work",
            "last_page",
            "legend_toggle",
            "menu",
            "menu_open",
            "more_horiz",
            "more_vert",
            "north",
            "north_east",
            "north_west",
            "payments",
            "refresh",
            "south",
            "south_east",
            "south_west",
            "subdirectory_arrow_left",
            "subdirectory_arrow_right",
            "switch_left",
            "switch_right",
            "unfold_less",
            "unfold_more",
            "west")
    /**
     * Keyed by category name. The key is used as the folder segment in the built path.
     */
    private val icons = hashMapOf<String, Array<String>>()

    init {
        icons["navigation"] = navigation
    }

    /**
     * Returns at the first entry whose array contains the name. For "menu" the path uses the
     * folder "navigation" and the file "ic_menu_black_48dp.png" from the 48dp xxhdpi drawables. If
     * no array contains the name, the result is an empty string.
     */
    fun url(icon: String): String {
        icons.forEach {
            if (it.value.contains(icon)) {
                return String.format("https://gitlab.com/example-group/example-subgroup/material-design-icons/-/raw/master/%s/drawable-xxhdpi/ic_%s_black_48dp.png", it.key, icon)
            }
        }
        return ""
    }
}

/*
 * Holds the app's appearance settings (theme color and classic flag, theme mode, haptics, font
 * option and scale, and recently applied custom colors) as Compose mutable states, and mirrors
 * most changes to SharedPreferences. init opens the "theme_prefs" store and loads every state from
 * it; before that call, prefs is null, so updates change memory only. A color id is either a
 * preset key or "custom:#" plus six hex digits. normalizeColorId makes ids canonical, and
 * resolveThemeColor turns any id into a Color, falling back to red.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.edit
import sg.weltevio.next.ui.theme.Primary
import sg.weltevio.next.ui.theme.ThemeBlue
import sg.weltevio.next.ui.theme.ThemeBrown
import sg.weltevio.next.ui.theme.ThemeCyan
import sg.weltevio.next.ui.theme.ThemeDeepBlue
import sg.weltevio.next.ui.theme.ThemeDeepGreen
import sg.weltevio.next.ui.theme.ThemeDeepPurple
import sg.weltevio.next.ui.theme.ThemeGreen
import sg.weltevio.next.ui.theme.ThemeGrey
import sg.weltevio.next.ui.theme.ThemeLemon
import sg.weltevio.next.ui.theme.ThemePurple
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.ThemeRose
import sg.weltevio.next.ui.theme.ThemeSakura

object ThemeStore {

    private val CUSTOM_THEME_COLOR_PREFIX = "custom:#"
    /**
     * Anchored at both ends and accepts either case, so "custom:#ff8800" matches but
     * "custom:#FF880" and "custom:#FF88001" do not; group 1 is the six hex digits.
     */
    private val customThemeColorRegex = Regex("^${CUSTOM_THEME_COLOR_PREFIX}([0-9A-Fa-f]{6})$")

    /**
     * A linked map keeps insertion order, which is the order availableThemeColors returns to
     * callers.
     */
    private val themeColorMap: LinkedHashMap<String, Color> = linkedMapOf(
        "red" to ThemeRed,
        "rose" to ThemeRose,
        "sakura" to ThemeSakura,
        "brown" to ThemeBrown,
        "lemon" to ThemeLemon,
        "deep_green" to ThemeDeepGreen,
        "green" to ThemeGreen,
        "cyan" to ThemeCyan,
        "deep_blue" to ThemeDeepBlue,
        "blue" to ThemeBlue,
        "deep_purple" to ThemeDeepPurple,
        "purple" to ThemePurple,
        "black" to Primary,
        "grey" to ThemeGrey
    )

    /**
     * Display names keyed by the same ids as themeColorMap; themeColorDisplayName reads it.
     */
    private val themeColorNameMap: Map<String, String> = mapOf(
        "red" to "莓红",
        "rose" to "玫瑰",
        "sakura" to "樱花",
        "brown" to "奶咖",
        "lemon" to "柠檬",
        "deep_green" to "翠绿",
        "green" to "鼠尾草",
        "cyan" to "天青",
        "deep_blue" to "深海",
        "blue" to "雾蓝",
        "deep_purple" to "靛紫",
        "purple" to "淡紫",
        "black" to "黑色",
        "grey" to "暖灰"
    )

    /**
     * Reverse lookup from a preset's ARGB int to its id; associate keeps the last entry if two
     * presets share an ARGB value.
     */
    private val argbToThemeColorId: Map<Int, String> =
        themeColorMap.entries.associate { (id, color) -> color.toArgb() to id }

    // 主题颜色
    var appPrimaryColor = mutableStateOf(resolveThemeColor(DEFAULT_THEME_COLOR_ID))

    // 主题模式
    var appThemeMode = mutableStateOf(AppThemeMode.LIGHT)

    // 震动开关
    var hapticEnabled = mutableStateOf(true)

    // 字体选项和缩放
    var appFontOption = mutableStateOf(AppFontOption.BUILT_IN)
    var appFontScale = mutableStateOf(AppFontScale.STANDARD)
    var selectedThemeColorId = mutableStateOf<String?>(null)  // null = 默认红色（未自定义）
    val themeClassic = mutableStateOf(false)  // 经典模式
    /**
     * Most recent first, at most MAX_SAVED_CUSTOM_COLORS entries, and only normalized custom ids;
     * persistSavedCustomColors enforces this on every write.
     */
    val savedCustomColorIds = mutableStateOf<List<String>>(emptyList())
    const val MAX_SAVED_CUSTOM_COLORS = 5
    const val DEFAULT_THEME_COLOR_ID = "red"

    // 系统栏颜色覆盖（null = 不覆盖）
    var systemBarColorOverride = mutableStateOf<Color?>(null)
    var navigationBarColorOverride = mutableStateOf<Color?>(null)
    var lightStatusBarsOverride = mutableStateOf<Boolean?>(null)

    /**
     * Null until init runs; every prefs?.edit below is skipped while it is null.
     */
    private var prefs: android.content.SharedPreferences? = null

    /**
     * Holds the color as an ARGB int; it is still written on each color change, but on load it is
     * read only by migrateLegacyColorId.
     */
    private const val KEY_COLOR = "app_primary_color"
    private const val KEY_COLOR_ID = "app_primary_color_id"
    private const val KEY_CLASSIC = "app_theme_classic"
    private const val KEY_MODE = "app_theme_mode"
    private const val KEY_HAPTIC = "app_haptic_enabled"
    private const val KEY_FONT = "app_font_option"
    private const val KEY_FONT_SCALE = "app_font_scale"
    private const val KEY_MY_COLORS = "my_custom_theme_colors"
    /**
     * Hex ids cannot contain "|", so joining and splitting on it round-trips the list.
     */
    private const val MY_COLORS_SEPARATOR = "|"

    fun init(context: Context) {
        prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
        prefs?.let { p ->
            val storedColorId = p.getString(KEY_COLOR_ID, null)?.let(::normalizeColorId)
            val initialColorId = storedColorId ?: migrateLegacyColorId(p)
            selectedThemeColorId.value = initialColorId
            appPrimaryColor.value = initialColorId?.let(::resolveThemeColor) ?: resolveThemeColor(DEFAULT_THEME_COLOR_ID)
            themeClassic.value = p.getBoolean(KEY_CLASSIC, false)
            // 主题模式
            val modeStr = p.getString(KEY_MODE, AppThemeMode.LIGHT.name) ?: AppThemeMode.LIGHT.name
            // valueOf throws for a name that matches no constant, and the catch falls back to
            // LIGHT instead of failing init.
            appThemeMode.value = try {
                AppThemeMode.valueOf(modeStr)
            } catch (_: Exception) {
                AppThemeMode.LIGHT
            }
            // 震动开关
            hapticEnabled.value = p.getBoolean(KEY_HAPTIC, true)
            // 字体选项
            val fontStr = p.getString(KEY_FONT, AppFontOption.BUILT_IN.name) ?: AppFontOption.BUILT_IN.name
            appFontOption.value = try {
                AppFontOption.valueOf(fontStr)
            } catch (_: Exception) {
                AppFontOption.BUILT_IN
            }
            // 字体缩放
            val fontScaleStr = p.getString(KEY_FONT_SCALE, AppFontScale.STANDARD.name) ?: AppFontScale.STANDARD.name
            appFontScale.value = try {
                AppFontScale.valueOf(fontScaleStr)
            } catch (_: Exception) {
                AppFontScale.STANDARD
            }
            // 从 SharedPreferences 读取已保存的自定义颜色列表
            savedCustomColorIds.value = (p.getString(KEY_MY_COLORS, "") ?: "")
                .split(MY_COLORS_SEPARATOR)
                .mapNotNull(::normalizeColorId)
                .filter(::isCustomColorId)
                .distinct()
                .take(MAX_SAVED_CUSTOM_COLORS)
        }
    }

    fun availableThemeColors(): List<Pair<String, Color>> {
        return themeColorMap.map { (colorId, color) -> colorId to color }
    }

    /**
     * Lookup order is preset, then custom hex, then red; "custom:#00FF00" gives opaque green,
     * while null or "foo" gives red.
     */
    fun resolveThemeColor(colorId: String?): Color {
        return themeColorMap[colorId]
            ?: parseCustomThemeColor(colorId)
            ?: themeColorMap.getValue(DEFAULT_THEME_COLOR_ID)
    }

    fun getSelectedColorId(): String? = selectedThemeColorId.value

    fun getEffectiveColorId(): String = selectedThemeColorId.value ?: DEFAULT_THEME_COLOR_ID

    /**
     * Presets get their own name, valid custom ids get the custom label, and anything else gets
     * red's name.
     */
    fun themeColorDisplayName(colorId: String?): String {
        return themeColorNameMap[colorId]
            ?: if (isCustomColorId(colorId)) "自定义" else themeColorNameMap.getValue(DEFAULT_THEME_COLOR_ID)
    }

    fun hasLocalThemeSelection(): Boolean {
        val hasSelection = selectedThemeColorId.value != null

        return hasSelection
    }

    /**
     * Matches only the exact ARGB value of a preset and returns null for every other color.
     */
    fun colorIdForColor(color: Color): String? = argbToThemeColorId[color.toArgb()]

    /**
     * Presets pass through unchanged and custom hex is uppercased, so "custom:#ab12cd" becomes
     * "custom:#AB12CD"; any other string becomes null.
     */
    private fun normalizeColorId(colorId: String?): String? {
        if (colorId == null) return null
        return when {
            themeColorMap.containsKey(colorId) -> colorId
            else -> customThemeColorRegex.matchEntire(colorId)?.let { match ->
                "$CUSTOM_THEME_COLOR_PREFIX${match.groupValues[1].uppercase()}"
            }
        }
    }

    private fun parseCustomThemeColor(colorId: String?): Color? {
        val hex = colorId
            ?.let { customThemeColorRegex.matchEntire(it)?.groupValues?.get(1) }
            ?.toLongOrNull(16)
            ?: return null
        // ORs full alpha onto the 24-bit value, e.g. hex 0x00FF00 becomes 0xFF00FF00.
        return Color(0xFF000000 or hex)
    }

    fun customColorId(color: Color): String {
        // Drops the alpha byte, so ARGB 0x80123456 gives "custom:#123456"; a translucent color
        // comes back opaque from resolveThemeColor.
        val rgb = color.toArgb().and(0x00FFFFFF)
        return "$CUSTOM_THEME_COLOR_PREFIX${String.format("%06X", rgb)}"
    }

    fun isCustomColorId(colorId: String?): Boolean {
        return colorId != null && customThemeColorRegex.matches(colorId)
    }

    /**
     * Returns null when the old int key is absent or its value is not a preset. A match is written
     * under KEY_COLOR_ID, so the next init reads the id directly.
     */
    private fun migrateLegacyColorId(p: android.content.SharedPreferences): String? {
        if (!p.contains(KEY_COLOR)) return null
        val legacyArgb = p.getInt(KEY_COLOR, resolveThemeColor(DEFAULT_THEME_COLOR_ID).toArgb())
        val legacyColorId = argbToThemeColorId[legacyArgb]
        if (legacyColorId != null) {
            p.edit { putString(KEY_COLOR_ID, legacyColorId) }
        }
        return legacyColorId
    }

    // 颜色变更（无法识别的颜色 id 会被忽略）
    fun updateColorById(colorId: String, classic: Boolean = false) {
        // Unrecognized ids return here before any state or preference changes.
        val normalizedColorId = normalizeColorId(colorId) ?: return
        selectedThemeColorId.value = normalizedColorId
        appPrimaryColor.value = resolveThemeColor(normalizedColorId)
        themeClassic.value = classic
        prefs?.edit {
            putString(KEY_COLOR_ID, normalizedColorId)
            // The int key is kept in step with the id on every change.
            putInt(KEY_COLOR, appPrimaryColor.value.toArgb())
            putBoolean(KEY_CLASSIC, classic)
        }
    }

    fun updateColor(color: Color) {
        // A color equal to a preset is stored by the preset id rather than as custom hex; the
        // classic flag is always reset to false.
        updateColorById(colorIdForColor(color) ?: customColorId(color), false)
    }

    fun recordAppliedCustomColor(color: Color) {
        // Moves this color to the front and removes its older copy. With saved [A,B,C,D,E],
        // applying F gives [F,A,B,C,D] after the trim to five.
        val nextColorId = customColorId(color)
        val nextSavedColors = buildList {
            add(nextColorId)
            savedCustomColorIds.value.forEach { existingId ->
                if (existingId != nextColorId) add(existingId)
            }
        }
        persistSavedCustomColors(nextSavedColors)
    }

    private fun persistSavedCustomColors(colorIds: List<String>) {
        // Normalizes again, so callers may pass unordered or duplicate ids.
        val normalizedSavedColors = colorIds
            .mapNotNull(::normalizeColorId)
            .filter(::isCustomColorId)
            .distinct()
            .take(MAX_SAVED_CUSTOM_COLORS)
        savedCustomColorIds.value = normalizedSavedColors
        prefs?.edit {
            putString(KEY_MY_COLORS, normalizedSavedColors.joinToString(MY_COLORS_SEPARATOR))
        }
    }

    // 后端推送颜色
    fun syncFromServer(colorId: String, classic: Boolean) {
        // Same path as a local change, so the server value is also persisted.
        updateColorById(colorId, classic)
    }

    // 恢复默认（仅内存状态）
    fun applyDefaultColor() {
        // Only memory changes here; the next init restores the persisted color and classic flag.
        appPrimaryColor.value = resolveThemeColor(DEFAULT_THEME_COLOR_ID)
        selectedThemeColorId.value = null
        themeClassic.value = false
    }

    // 主题模式变更
    fun updateThemeMode(mode: AppThemeMode) {
        appThemeMode.value = mode
        prefs?.edit {
            // Stored by enum name so that init's valueOf can read it back.
            putString(KEY_MODE, mode.name)
        }
    }

    // 震动开关变更
    fun updateHapticEnabled(enabled: Boolean) {
        hapticEnabled.value = enabled
        prefs?.edit {
            putBoolean(KEY_HAPTIC, enabled)
        }
    }

    // 字体选项变更
    fun updateFontOption(option: AppFontOption) {
        appFontOption.value = option
        prefs?.edit {
            putString(KEY_FONT, option.name)
        }
    }

    // 字体缩放变更
    fun updateFontScale(scale: AppFontScale) {
        appFontScale.value = scale
        prefs?.edit {
            putString(KEY_FONT_SCALE, scale.name)
        }
    }
}

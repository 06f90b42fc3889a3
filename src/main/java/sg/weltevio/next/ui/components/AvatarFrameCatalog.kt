/*
 * Builds a fixed catalog of avatar frames once, when the object is first touched, and serves
 * lookups by id and by category. Each frame pairs an id, a display name, a category and a drawable
 * resource with a circle geometry found by the same id in a private table. Construction depends on
 * declaration order: the geometry table must be filled before the two frame lists, and both lists
 * must exist before the id index is built. find searches selectable and legacy frames alike, while
 * inCategory only ever returns selectable ones.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.R

private const val AVATAR_APERTURE_BLEED = 0.987f

/**
 * Converts integer table entries to the Float fields of AvatarFrameGeometry with no scaling, so
 * geometry(258, 250, 190) yields centerX 258f, centerY 250f and radius 190f. It is internal at
 * file level rather than a member of the catalog, so other code in the same module can build
 * geometries the same way.
 */
internal fun geometry(
    centerX: Int,
    centerY: Int,
    radius: Int,
): AvatarFrameGeometry =
    AvatarFrameGeometry(
        centerX = centerX.toFloat(),
        centerY = centerY.toFloat(),
        radius = radius.toFloat(),
    )

/**
 * Lookup table of avatar frames. all holds the selectable frames and legacyFrames holds those kept
 * only for lookup by id. Each frame carries a drawable and a geometry taken from
 * geometryById.
 */
object AvatarFrameCatalog {
    // Keyed by frame id, one circle per frame; the keys cover every id passed to frame in all and
    // legacyFrames, 77 entries for 60 plus 17 frames. It must stay declared above all and
    // legacyFrames: object properties initialize top to bottom and frame reads this map, so moving
    // it lower would leave it null while the lists are built. A key with no matching frame is
    // simply never read, but a frame with no key here throws, see frame. Values vary widely, for
    // example accent_05_rain_prism_arc sits at (256, 602) with radius 425.
    private val geometryById = mapOf(
        "playful_01_strawberry_shiba" to geometry(258, 250, 190),
        "playful_03_seashell_otter" to geometry(256, 252, 178),
        "playful_04_sunset_fox" to geometry(260, 248, 210),
        "playful_05_cloud_penguin" to geometry(256, 248, 208),
        "playful_06_sakura_melody_girl" to geometry(256, 246, 210),
        "playful_07_neon_signal_girl" to geometry(268, 262, 184),
        "playful_08_nautical_academy_girl" to geometry(260, 240, 202),
        "playful_09_cottage_radio_girl" to geometry(260, 278, 184),
        "playful_10_midnight_gothic_girl" to geometry(260, 250, 194),
        "playful_11_blue_beat_boy" to geometry(266, 268, 164),
        "playful_12_lime_skate_boy" to geometry(262, 252, 194),
        "playful_13_lofi_cafe_boy" to geometry(250, 250, 188),
        "playful_14_redline_street_boy" to geometry(256, 290, 150),
        "playful_15_moonlit_scholar_boy" to geometry(278, 250, 190),
        "playful_16_midnight_neko_boy" to geometry(254, 266, 186),
        "playful_17_dreamy_bunny_girl" to geometry(258, 252, 204),
        "playful_18_crimson_fox_spirit_boy" to geometry(274, 268, 160),
        "playful_19_coral_song_mermaid" to geometry(258, 240, 198),
        "playful_20_pixel_hamster_dj" to geometry(256, 254, 190),
        "playful_21_neon_cat" to geometry(256, 258, 192),
        "playful_22_sakura_echo" to geometry(254, 250, 212),
        "animal_05_capybara_side_arc" to geometry(150, 248, 232),
        "texture_01_silent_frequency" to geometry(256, 248, 188),
        "texture_02_bauhaus_pulse" to geometry(256, 254, 166),
        "texture_03_architectural_aluminium" to geometry(256, 256, 180),
        "texture_05_midnight_deco" to geometry(256, 254, 182),
        "texture_06_cobalt_porcelain" to geometry(258, 250, 182),
        "texture_07_kintsugi_silence" to geometry(254, 250, 166),
        "texture_08_cyanotype_herbarium" to geometry(256, 252, 222),
        "texture_09_nacre_arc" to geometry(254, 254, 150),
        "texture_10_pearl_thread" to geometry(256, 252, 202),
        "texture_11_noir_profile" to geometry(254, 246, 204),
        "texture_12_cobalt_atelier" to geometry(256, 254, 218),
        "texture_13_camel_quiet" to geometry(256, 248, 220),
        "texture_14_silver_meridian" to geometry(256, 254, 224),
        "texture_15_monochrome_fold" to geometry(256, 246, 194),
        "texture_16_sumi_crane" to geometry(260, 234, 192),
        "texture_17_alabaster_fox" to geometry(260, 242, 184),
        "texture_18_brutalist_signal" to geometry(256, 250, 144),
        "texture_21_midnight_rose" to geometry(256, 250, 189),
        "ring_01_frequency_gate_ring" to geometry(256, 252, 182),
        "ring_02_paper_moon_ring" to geometry(256, 252, 154),
        "ring_03_ink_repair_ring" to geometry(256, 256, 160),
        "ring_04_metro_light_ring" to geometry(256, 252, 174),
        "ring_05_prism_chorus_ring" to geometry(256, 252, 148),
        "ring_06_sumi_wind_ring" to geometry(258, 252, 162),
        "ring_07_coral_current_ring" to geometry(252, 248, 160),
        "ring_09_porcelain_rain_ring" to geometry(256, 254, 150),
        "ring_10_brutalist_signal_ring" to geometry(254, 254, 136),
        "ring_11_blue_soundwave" to geometry(260, 254, 183),
        "ring_12_coffee_echo" to geometry(250, 254, 192),
        "segment_02_paper_moon_segment" to geometry(208, 292, 180),
        "segment_03_ink_repair_segment" to geometry(324, 180, 236),
        "segment_04_metro_light_segment" to geometry(192, 248, 188),
        "segment_05_prism_chorus_segment" to geometry(256, 368, 208),
        "segment_06_sumi_wind_segment" to geometry(336, 136, 288),
        "segment_07_coral_current_segment" to geometry(256, 204, 208),
        "segment_09_porcelain_rain_segment" to geometry(316, 304, 180),
        "segment_10_brutalist_signal_segment" to geometry(244, 172, 180),
        "accent_01_lunar_reed_arc" to geometry(250, 384, 234),
        "accent_02_origami_fold_arc" to geometry(200, 344, 228),
        "accent_03_moss_twig_arc" to geometry(296, 308, 228),
        "accent_05_rain_prism_arc" to geometry(256, 602, 425),
        "accent_06_ember_ribbon_arc" to geometry(288, 280, 180),
        "accent_07_wisteria_thread_arc" to geometry(238, 276, 177),
        "accent_08_orbit_signal_arc" to geometry(324, 312, 232),
        "accent_10_paper_skyline_arc" to geometry(256, 412, 252),
        "collection_01_pearl_laurel" to geometry(256, 243, 182),
        "collection_02_gilded_rose" to geometry(256, 249, 184),
        "collection_03_moonlit_ribbon" to geometry(256, 256, 157),
        "collection_04_dew_crown" to geometry(256, 266, 185),
        "collection_05_nacre_lace" to geometry(256, 253, 194),
        "collection_06_swan_feather" to geometry(256, 249, 189),
        "collection_07_lily_whisper" to geometry(256, 256, 173),
        "collection_08_enamel_starlight" to geometry(256, 256, 183),
        "collection_09_rosette_ribbon" to geometry(255, 248, 183),
        "collection_10_frosted_silver_laurel" to geometry(256, 248, 185)
    )

    // Selectable frames, in the order inCategory hands them back. The category is whatever is
    // passed here, not the id prefix: ids starting with playful_ fall under both PLAYFUL and
    // CHARACTER (playful_06 through playful_16 and playful_18 are CHARACTER), and
    // animal_05_capybara_side_arc is PLAYFUL. Each id here needs a matching key in geometryById
    // and must not reuse an id from legacyFrames, because byId keeps only one frame per id.
    val all: List<AvatarFrameStyle> = listOf(
        frame("playful_01_strawberry_shiba", "草莓柴犬", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_01_strawberry_shiba),
        frame("playful_03_seashell_otter", "贝壳海獭", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_03_seashell_otter),
        frame("playful_04_sunset_fox", "落日小狐", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_04_sunset_fox),
        frame("playful_05_cloud_penguin", "云朵企鹅", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_05_cloud_penguin),
        frame("playful_17_dreamy_bunny_girl", "梦境白兔", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_17_dreamy_bunny_girl),
        frame("playful_19_coral_song_mermaid", "珊瑚歌姬", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_19_coral_song_mermaid),
        frame("playful_20_pixel_hamster_dj", "像素仓鼠", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_20_pixel_hamster_dj),
        frame("animal_05_capybara_side_arc", "水豚探头", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_animal_05_capybara_side_arc),
        frame("playful_21_neon_cat", "猫影霓光", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_21_neon_cat),
        frame("playful_22_sakura_echo", "樱花回响", AvatarFrameCategory.PLAYFUL, R.drawable.avatar_frame_playful_22_sakura_echo),
        frame("playful_06_sakura_melody_girl", "樱花旋律", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_06_sakura_melody_girl),
        frame("playful_07_neon_signal_girl", "霓虹信号", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_07_neon_signal_girl),
        frame("playful_08_nautical_academy_girl", "海风学院", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_08_nautical_academy_girl),
        frame("playful_09_cottage_radio_girl", "田园电台", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_09_cottage_radio_girl),
        frame("playful_10_midnight_gothic_girl", "午夜蔷薇", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_10_midnight_gothic_girl),
        frame("playful_11_blue_beat_boy", "蓝调节拍", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_11_blue_beat_boy),
        frame("playful_12_lime_skate_boy", "青柠滑板", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_12_lime_skate_boy),
        frame("playful_13_lofi_cafe_boy", "咖啡低语", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_13_lofi_cafe_boy),
        frame("playful_14_redline_street_boy", "赤线街头", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_14_redline_street_boy),
        frame("playful_15_moonlit_scholar_boy", "月下学者", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_15_moonlit_scholar_boy),
        frame("playful_16_midnight_neko_boy", "午夜猫影", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_16_midnight_neko_boy),
        frame("playful_18_crimson_fox_spirit_boy", "绯红狐灵", AvatarFrameCategory.CHARACTER, R.drawable.avatar_frame_playful_18_crimson_fox_spirit_boy),
        frame("texture_01_silent_frequency", "静默频率", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_01_silent_frequency),
        frame("texture_02_bauhaus_pulse", "包豪斯脉冲", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_02_bauhaus_pulse),
        frame("texture_03_architectural_aluminium", "建筑银环", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_03_architectural_aluminium),
        frame("texture_05_midnight_deco", "午夜装饰", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_05_midnight_deco),
        frame("texture_06_cobalt_porcelain", "钴蓝瓷环", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_06_cobalt_porcelain),
        frame("texture_07_kintsugi_silence", "金缮静语", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_07_kintsugi_silence),
        frame("texture_08_cyanotype_herbarium", "蓝晒标本", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_08_cyanotype_herbarium),
        frame("texture_09_nacre_arc", "珠母弧光", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_09_nacre_arc),
        frame("texture_10_pearl_thread", "珍珠丝线", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_10_pearl_thread),
        frame("texture_11_noir_profile", "黑夜侧影", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_11_noir_profile),
        frame("texture_12_cobalt_atelier", "钴蓝画室", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_12_cobalt_atelier),
        frame("texture_13_camel_quiet", "驼色静谧", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_13_camel_quiet),
        frame("texture_14_silver_meridian", "银色经线", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_14_silver_meridian),
        frame("texture_15_monochrome_fold", "黑白折面", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_15_monochrome_fold),
        frame("texture_16_sumi_crane", "墨鹤", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_16_sumi_crane),
        frame("texture_17_alabaster_fox", "雪石灵狐", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_17_alabaster_fox),
        frame("texture_18_brutalist_signal", "粗野信号", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_18_brutalist_signal),
        frame("texture_21_midnight_rose", "暗夜蔷薇", AvatarFrameCategory.TEXTURE, R.drawable.avatar_frame_texture_21_midnight_rose),
        frame("ring_01_frequency_gate_ring", "频率之门", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_01_frequency_gate_ring),
        frame("ring_02_paper_moon_ring", "纸月棱镜", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_02_paper_moon_ring),
        frame("ring_03_ink_repair_ring", "金缮墨环", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_03_ink_repair_ring),
        frame("ring_04_metro_light_ring", "地铁微光", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_04_metro_light_ring),
        frame("ring_05_prism_chorus_ring", "棱镜合唱", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_05_prism_chorus_ring),
        frame("ring_06_sumi_wind_ring", "墨风回响", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_06_sumi_wind_ring),
        frame("ring_07_coral_current_ring", "珊瑚潮汐", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_07_coral_current_ring),
        frame("ring_09_porcelain_rain_ring", "瓷雨", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_09_porcelain_rain_ring),
        frame("ring_10_brutalist_signal_ring", "粗野信号环", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_10_brutalist_signal_ring),
        frame("ring_11_blue_soundwave", "蓝调声浪", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_11_blue_soundwave),
        frame("ring_12_coffee_echo", "咖啡回声", AvatarFrameCategory.RING, R.drawable.avatar_frame_ring_12_coffee_echo),
        frame("collection_01_pearl_laurel", "珍珠月桂", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_01_pearl_laurel),
        frame("collection_02_gilded_rose", "蔷薇浮金", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_02_gilded_rose),
        frame("collection_03_moonlit_ribbon", "月冠丝缎", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_03_moonlit_ribbon),
        frame("collection_04_dew_crown", "晨露皇冠", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_04_dew_crown),
        frame("collection_05_nacre_lace", "贝母蕾丝", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_05_nacre_lace),
        frame("collection_06_swan_feather", "天鹅羽冠", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_06_swan_feather),
        frame("collection_07_lily_whisper", "铃兰轻语", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_07_lily_whisper),
        frame("collection_09_rosette_ribbon", "缎带玫瑰", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_09_rosette_ribbon),
        frame("collection_10_frosted_silver_laurel", "霜蓝银桂", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_10_frosted_silver_laurel)
    )

    // Frames that find still resolves but inCategory never returns, because inCategory filters
    // only all. Every entry is filed under COLLECTION whatever its id prefix (segment_, accent_
    // and collection_08), so a stored id such as segment_03_ink_repair_segment still maps to its
    // drawable and geometry even though no category list offers it. Moving a frame from here into
    // all makes it selectable again, and its geometry entry needs no change.
    private val legacyFrames = listOf(
        frame("collection_08_enamel_starlight", "星芒珐琅", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_collection_08_enamel_starlight),
        frame("segment_02_paper_moon_segment", "纸月弧面", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_02_paper_moon_segment),
        frame("segment_03_ink_repair_segment", "金缮墨痕", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_03_ink_repair_segment),
        frame("segment_04_metro_light_segment", "地铁弧光", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_04_metro_light_segment),
        frame("segment_05_prism_chorus_segment", "棱镜弦歌", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_05_prism_chorus_segment),
        frame("segment_06_sumi_wind_segment", "墨风半环", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_06_sumi_wind_segment),
        frame("segment_07_coral_current_segment", "珊瑚潮汐弧", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_07_coral_current_segment),
        frame("segment_09_porcelain_rain_segment", "瓷雨半环", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_09_porcelain_rain_segment),
        frame("segment_10_brutalist_signal_segment", "粗野弧线", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_segment_10_brutalist_signal_segment),
        frame("accent_01_lunar_reed_arc", "月芦轻冠", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_01_lunar_reed_arc),
        frame("accent_02_origami_fold_arc", "折纸飞翼", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_02_origami_fold_arc),
        frame("accent_03_moss_twig_arc", "苔枝", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_03_moss_twig_arc),
        frame("accent_05_rain_prism_arc", "雨棱镜", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_05_rain_prism_arc),
        frame("accent_06_ember_ribbon_arc", "余烬绸带", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_06_ember_ribbon_arc),
        frame("accent_07_wisteria_thread_arc", "紫藤丝线", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_07_wisteria_thread_arc),
        frame("accent_08_orbit_signal_arc", "轨道信号", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_08_orbit_signal_arc),
        frame("accent_10_paper_skyline_arc", "纸城天际", AvatarFrameCategory.COLLECTION, R.drawable.avatar_frame_accent_10_paper_skyline_arc)
    )

    // One map over both lists, built after them as declaration order requires. associateBy keeps
    // the last frame for a repeated id, and legacyFrames is appended after all, so a duplicate id
    // would resolve to the legacy entry; as written, no id appears in both lists. The map is built
    // once and never changes afterwards.
    private val byId = (all + legacyFrames).associateBy { it.id }

    // A null id, and any id missing from both lists, give null rather than throwing; id?.let skips
    // the map entirely for null. Matching is exact, so find("ring_01_frequency_gate_ring") returns
    // the RING frame while a differently cased id returns null.
    fun find(id: String?): AvatarFrameStyle? = id?.let(byId::get)

    // Scans all on every call, keeping its order and returning a new list. For COLLECTION it
    // yields nine frames, collection_01 to collection_07, collection_09 and collection_10, while
    // collection_08 and the segment_ and accent_ frames, though also tagged COLLECTION in
    // legacyFrames, are left out.
    fun inCategory(category: AvatarFrameCategory): List<AvatarFrameStyle> {
        return all.filter { it.category == category }
    }

    // Assembles one catalog entry, taking the geometry from geometryById by the same id. getValue
    // throws NoSuchElementException when the id has no entry, and because this runs while the
    // object initializes, one misspelled or missing key makes the first access to
    // AvatarFrameCatalog fail instead of yielding a frame without geometry. drawableRes is a plain
    // Int resource id and is not checked against the id.
    private fun frame(
        id: String,
        name: String,
        category: AvatarFrameCategory,
        drawableRes: Int
    ) = AvatarFrameStyle(
        id = id,
        name = name,
        category = category,
        drawableRes = drawableRes,
        geometry = geometryById.getValue(id)
    )
}

/*
 * Maps a theme id and a dark flag to one of eight cached FlowTheme values, each built on first
 * access by rendering a tile bitmap with FlowTileFactory from a base color and a blob list. All
 * eight share the same LAYERS list, so only the tile differs between themes.
 */
package cn.valviren.bizhichongyuan.ui.shell

import cn.valviren.bizhichongyuan.core.anim.FlowTileFactory

/**
 * Four themes × two light/dark tones, each built lazily on first use.
 */
object FlowThemes {
    /**
     * Each lazy keeps its built theme, so a tile bitmap is rendered at most once per theme.
     */
    private val SPRING by lazy {
        theme("spring", 0xFFF1EDE0, springBlobs())
    }
    private val SUMMER by lazy {
        theme("summer", 0xFFEFF2E6, summerBlobs())
    }
    private val AUTUMN by lazy {
        theme("autumn", 0xFFF3EDE2, autumnBlobs())
    }
    private val WINTER by lazy {
        theme("winter", 0xFFEDF1F3, winterBlobs())
    }
    private val SPRING_DARK by lazy {
        theme("spring_dark", 0xFF101319, springBlobsDark())
    }
    private val SUMMER_DARK by lazy {
        theme("summer_dark", 0xFF0F1418, summerBlobsDark())
    }
    private val AUTUMN_DARK by lazy {
        theme("autumn_dark", 0xFF131118, autumnBlobsDark())
    }
    private val WINTER_DARK by lazy {
        theme("winter_dark", 0xFF101318, winterBlobsDark())
    }

    /** Unknown ids fall back to summer. */
    fun of(themeId: String, dark: Boolean = false): FlowTheme =
        if (dark) {
            when (themeId) {
                "spring" -> SPRING_DARK
                "autumn" -> AUTUMN_DARK
                "winter" -> WINTER_DARK
                else -> SUMMER_DARK
            }
        } else {
            when (themeId) {
                "spring" -> SPRING
                "autumn" -> AUTUMN
                "winter" -> WINTER
                else -> SUMMER
            }
        }

    /**
     * The ARGB literals are Long because values like 0xFFF1EDE0 exceed Int range; toInt keeps the
     * low 32 bits, giving the same color as a negative Int.
     */
    private fun theme(id: String, baseColor: Long, blobs: List<FlowTileFactory.BlobSpec>): FlowTheme =
        FlowTheme(id = id, tile = FlowTileFactory.create(baseColor.toInt(), blobs), layers = LAYERS)

    /** Layer set shared by every theme. */
    private val LAYERS = listOf(
        FlowLayer(0.35f, 0.12f, 0.14f, 0.05f, 1.6f, 0.04f),
        FlowLayer(-0.55f, 0.2f, 0.1f, 0.04f, 2.1f, 0.05f),
        FlowLayer(0.8f, -0.28f, 0.07f, 0.03f, 2.8f, 0.06f),
    )
}

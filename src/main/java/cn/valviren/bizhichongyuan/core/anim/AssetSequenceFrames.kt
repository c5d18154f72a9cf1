/*
 * Serves numbered WebP frames from one assets directory as a FrameSource, decoding lazily through
 * the injected loadBitmap and keeping decoded frames in a per-instance cache. A caller either uses
 * the companion create, which counts matching files and wires decoding to the asset manager, or
 * builds an instance directly with its own loader for tests. Frame indexes are 0-based for callers
 * and map to 1-based file numbers.
 */
package cn.valviren.bizhichongyuan.core.anim

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * 从 assets 读取逐帧 `<dir>/<prefix>_001.webp, _002.webp, ...` 序列（**prefix
 * 可配，默认由 assetsPath 倒数第二段派生**）。帧索引从 1 起、三位零填充。
 * 每个实例自带 LRU 缓存。
 *
 * 缓存容量：`frames ≤ MAX_RESIDENT_FRAMES`（=16）时 cap 取 max(cacheFrames, frames)
 * 全量缓存、无热路径重新解码；超过 16 帧时只保留 cacheFrames 帧窗口。
 *
 * 解码逻辑经 [loadBitmap] 注入，方便在无 Context 的纯单元测试里替换。
 */
class AssetSequenceFrames(
    private val assetsPath: String,
    override val frames: Int,
    private val loadBitmap: (path: String) -> Bitmap?,
    cacheFrames: Int = DEFAULT_CACHE_FRAMES,
    private val filePrefix: String =
        "f_" + assetsPath.split('/').let { if (it.size >= 2) it[it.size - 2] else "frame" },
) : FrameSource {

    // Capacity example: with 12 frames and cacheFrames 8, the capacity is 12, so every frame can
    // stay resident. With 40 frames it is 8, and with 4 frames it is still 8.
    private val cache = LruFrameCache<Int>(
        maxOf(cacheFrames, if (frames <= MAX_RESIDENT_FRAMES) cacheFrames.coerceAtLeast(frames) else cacheFrames),
    )
    // 每帧文件名只拼一次，热路径不再每次拼接
    private val fileNames = Array(frames) { i -> "${filePrefix}_%03d.webp".format(i + 1) }

    override fun frame(index: Int): Bitmap? {
        // Out-of-range indexes clamp rather than fail: with 12 frames, -3 reads frame 0 and 50
        // reads frame 11, and index 0 maps to file _001.
        val i = index.coerceIn(0, frames - 1)
        return cache.getOrPut(i) { loadBitmap("$assetsPath/${fileNames[i]}") } as? Bitmap
    }

    // Touches every index once so that, with a full-size cache, later frame calls do not decode.
    override fun preload() {
        // 逐帧解码一遍，填入缓存。
        for (i in 0 until frames) frame(i)
    }

    companion object {
        /** 帧数超过 [MAX_RESIDENT_FRAMES] 时的默认缓存窗口帧数。 */
        const val DEFAULT_CACHE_FRAMES = 8
        /** 帧数不超过此值时全量缓存。 */
        const val MAX_RESIDENT_FRAMES = 16

        /** 帧文件名构造（即 `f_<theme>_%03d.webp`）。 */
        fun fileNameOf(theme: String, index1Based: Int): String =
            "f_${theme}_%03d.webp".format(index1Based)

        /**
         * 当前 theme 下 grid 帧序列是否存在。
         *
         * 列出 `fragments/$theme/grid$grid` 下所有名字、精确匹配首帧 `f_<theme>_001.webp`。
         */
        fun probe(assetsList: (String) -> Array<String>?, theme: String, grid: Int): Boolean {
            // If the directory cannot be listed, the result is false.
            val names = assetsList("fragments/$theme/grid$grid") ?: return false
            val probe = fileNameOf(theme, 1)
            // The match is exact, so a first frame with a different extension or numbering width
            // does not count.
            return names.any { it == probe }
        }

        /**
         * 由 assets `fragments/<theme>/grid<grid>/` 目录构造；目录无法列出 / 帧数为 0 返回 null。
         * 帧文件名 f_<theme>_%03d.webp；单帧解码失败返回 null。
         */
        fun create(context: Context, theme: String, grid: Int): FrameSource? {
            val dir = "fragments/$theme/grid$grid"
            // An exception from listing the assets becomes null, just like a missing directory.
            val files = runCatching { context.assets.list(dir) }.getOrNull() ?: return null
            val prefix = "f_${theme}_"
            // Frames are later addressed as 001..count, so a gap in the file numbering leaves the
            // top indexes pointing at missing files, which decode to null.
            val count = files.count { it.startsWith(prefix) && it.endsWith(".webp") }
            if (count == 0) return null
            return AssetSequenceFrames(
                assetsPath = dir,
                frames = count,
                loadBitmap = { path ->
                    runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it) } }
                        .getOrNull()
                },
                filePrefix = "f_${theme}",
            )
        }
    }
}

/*
 * Checks the frame sources used by animation. AssetSequenceFrames clamps indices, builds asset
 * file names and caches within a window. Its probe and create look for a first frame.
 * PlaceholderFrames wraps indices, and FlowTileFactory draws tiles. The asset loader is injected
 * as a lambda that records each path and returns a 1x1 bitmap, so loads can be counted without
 * real assets.
 */
package cn.valviren.bizhichongyuan.core.anim

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FramesTest {
    private val loads = mutableListOf<String>()
    private fun seq(frames: Int, path: String = "fragments/spring/grid3") =
        AssetSequenceFrames(path, frames, { loads += it; Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) })

    @Test
    fun assetFramesClampIndexAndNameFilesFromThePath() {
        val s = seq(3)
        s.frame(-3); s.frame(99); s.frame(0)
        // Indices clamp to the valid range: -3 loads frame 1, 99 loads frame 3, and 0 is then
        // served from cache. Numbers are 1-based with three digits, and the name part is the theme
        // from the fragments path.
        assertEquals(listOf("fragments/spring/grid3/f_spring_001.webp", "fragments/spring/grid3/f_spring_003.webp"), loads)
        seq(1, "x").frame(0)
        // A path without a theme segment uses f_frame_ as its prefix.
        assertEquals("x/f_frame_001.webp", loads.last())
    }

    @Test
    fun assetFramesKeepAllUpToSixteenElseAWindowOfEight() {
        seq(16).apply { preload(); for (i in 0 until 16) frame(i) }
        // With 16 frames or fewer, all frames stay cached, so each loads once.
        assertEquals(16, loads.size)
        loads.clear()
        seq(17).apply { preload(); frame(16); frame(9); frame(8) }
        // Above 16 frames only a window is kept, so jumping between distant indices reloads
        // frames: 18 loads for 17 frames.
        assertEquals(18, loads.size)
    }

    @Test
    fun probeNeedsExactFirstFrameAndCreateIsNullWithoutAssets() {
        // The probe lists fragments/<theme>/grid<n> and needs an exact f_<theme>_001.webp. A
        // suffixed name or a null listing fails.
        assertTrue(AssetSequenceFrames.probe({ arrayOf("f_summer_001.webp") }, "summer", 3))
        assertFalse(AssetSequenceFrames.probe({ arrayOf("f_summer_001.webp.bak", "f_summer_002.webp") }, "summer", 3))
        assertFalse(AssetSequenceFrames.probe({ null }, "summer", 3))
        var dir = ""
        AssetSequenceFrames.probe({ dir = it; emptyArray() }, "winter", 4)
        assertEquals("fragments/winter/grid4", dir)
        // create returns null when the app's assets give no first frame.
        assertNull(AssetSequenceFrames.create(ApplicationProvider.getApplicationContext(), "spring", 3))
    }

    @Test
    fun placeholderFramesWrapAnyIndex() {
        val p = PlaceholderFrames(frames = 4, sizePx = 8)
        // Indices wrap modulo 4 onto the same bitmap objects: -1 maps to 3 and 8 maps to 0.
        assertSame(p.frame(3), p.frame(-1))
        assertSame(p.frame(0), p.frame(8))
        assertEquals(8, p.frame(2).width)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun flowTileHasRequestedSizeAndBaseColourOutsideBlobs() {
        val base = Color.rgb(10, 20, 30)
        // One blob at the tile centre leaves the corner pixel at the base colour and changes the
        // centre. NATIVE graphics mode makes the pixels really drawn.
        val tile = FlowTileFactory.create(base, listOf(FlowTileFactory.BlobSpec(0.5f, 0.5f, 0.2f, 0xFFFFFFFF, 1f)), 64)
        assertEquals(64 to 64, tile.width to tile.height)
        assertEquals(base, tile.getPixel(0, 0))
        assertNotEquals(base, tile.getPixel(32, 32))
        // Without a size argument, the tile is 256 px wide.
        assertEquals(256, FlowTileFactory.create(base, emptyList()).width)
    }
}

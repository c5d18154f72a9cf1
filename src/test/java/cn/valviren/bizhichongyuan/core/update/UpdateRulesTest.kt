/*
 * Pins the pure update rules without an Android runtime. VersionChecker parses the server's JSON
 * envelope and resolves download URLs, UpdateLevel.ofWire reads a level name, and UpdateRules
 * turns version names into codes, picks a level and decides on both the update and the dialog.
 * Tests compare whole results, so a changed default or encoding fails one assertion.
 */
package cn.valviren.bizhichongyuan.core.update

import cn.valviren.bizhichongyuan.core.update.UpdateLevel.CRITICAL
import cn.valviren.bizhichongyuan.core.update.UpdateLevel.MAJOR
import cn.valviren.bizhichongyuan.core.update.UpdateLevel.MINOR
import cn.valviren.bizhichongyuan.core.update.VersionChecker.VersionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    private val json = """{"code":0,"data":{"update":true,"force":false,"versionCode":1002003,"versionName":"1.2.3",
        "updateDesc":"修复","downloadUrl":"/upload/a.apk","md5":"abc","publishTime":1700000000000,"level":"major","fileSize":4096}}"""

    @Test
    fun parsedVersionJsonDecidesUpdateAndLevel() {
        val info = VersionChecker.parse(json)!!
        assertEquals(VersionInfo(true, false, 1_002_003, "1.2.3", "修复", "/upload/a.apk", "abc", 1_700_000_000_000L, "major", 4096L), info)
        assertTrue(VersionChecker.needUpdate(1_002_002, info))
        assertFalse(VersionChecker.needUpdate(1_002_003, info))
        assertEquals(MAJOR, info.levelFor("1.2.0"))
        // A blank level falls back to the version gap: going from 0.9.0 to 1.2.3 changes the first
        // number, which gives CRITICAL.
        assertEquals(CRITICAL, info.copy(levelWire = " ").levelFor("0.9.0"))
    }

    @Test
    fun parseRejectsAnyCodeButZeroAndDefaultsMissingFields() {
        // Rejected inputs: a non-zero code, no code at all, a code sent as a string, and a number
        // beyond Int range.
        for (bad in listOf("""{"code":1}""", """{"msg":"x"}""", """{"code":"0"}""", """{"code":99999999999}""")) {
            assertNull(bad, VersionChecker.parse(bad))
        }
        assertEquals(VersionInfo(), VersionChecker.parse("""{"code": 0}"""))
        assertEquals(0, VersionChecker.parse("""{"code":0,"versionCode":"7"}""")!!.versionCode)
    }

    @Test
    fun absoluteUrlJoinsRelativePathsToTheBaseAndKeepsAbsoluteOnes() {
        assertEquals("", VersionChecker.absoluteUrl(" "))
        assertEquals("http://h/a.apk", VersionChecker.absoluteUrl("http://h/a.apk"))
        assertEquals("https://h/a.apk", VersionChecker.absoluteUrl("https://h/a.apk"))
        // A relative path, with or without its leading slash, is joined to the base with a single
        // slash.
        assertEquals("https://update.example/u/a.apk", VersionChecker.absoluteUrl("/u/a.apk"))
        assertEquals("https://update.example/u/a.apk", VersionChecker.absoluteUrl("u/a.apk"))
    }

    @Test
    fun ofWireIsTrimmedCaseInsensitiveAndNullForUnknown() {
        assertEquals(listOf(MAJOR, CRITICAL, MINOR, null, null), listOf(" Major ", "CRITICAL", "minor", "huge", null).map(UpdateLevel::ofWire))
    }

    @Test
    fun versionToCodeCountsMissingOrBadPartsAsZero() {
        // Parts weigh 1_000_000, 1_000 and 1, so 2.10 gives 2_010_000. Outer spaces are trimmed,
        // and a part that is missing or not a number counts as 0.
        assertEquals(listOf(1_002_003, 2_010_000, 3_000_001, 0), listOf("1.2.3", "2.10", " 3.0.1 ", "a.b").map(UpdateRules::versionToCode))
    }

    @Test
    fun determineLevelPrefersServerLevelThenForceThenVersionGap() {
        // A known server level wins over both force and the gap; an unknown one such as bogus
        // falls through to force, which gives CRITICAL.
        assertEquals(MINOR, UpdateRules.determineLevel(true, "1.0.0", "2.0.0", "Minor"))
        assertEquals(CRITICAL, UpdateRules.determineLevel(true, "1.0.0", "1.0.1", "bogus"))
        // With neither a level nor force, a new first number gives CRITICAL, a new second number
        // MAJOR, and a change only in the third MINOR.
        assertEquals(CRITICAL, UpdateRules.determineLevel(false, "1.9.9", "2.0.0"))
        assertEquals(MAJOR, UpdateRules.determineLevel(false, "1.1.9", "1.2.0"))
        assertEquals(MINOR, UpdateRules.determineLevel(false, "1.2.0", "1.2.7"))
    }

    @Test
    fun dialogShowsCriticalAlwaysMajorOncePerDayMinorNever() {
        // 5 is passed as the ignore limit. CRITICAL needs only an update to exist, MAJOR hides at
        // the limit or when last equals today, and MINOR never shows.
        fun show(level: UpdateLevel, has: Boolean = true, ignored: Int = 0, last: String? = null) =
            UpdateRules.shouldShowDialog(level, has, ignored, 5, last, "2024-05-01")
        assertFalse(show(CRITICAL, has = false))
        assertTrue(show(CRITICAL, ignored = 5))
        assertFalse(show(MAJOR, ignored = 5))
        assertTrue(show(MAJOR) && show(MAJOR, last = "2024-04-30"))
        assertFalse(show(MAJOR, last = "2024-05-01"))
        assertFalse(show(MINOR))
    }

    @Test
    fun needUpdateRequiresFlagAndHigherCode() {
        // Needs both the flag and a strictly higher server code; equal codes give false.
        assertTrue(UpdateRules.needUpdate(1, true, 2))
        assertFalse(UpdateRules.needUpdate(2, true, 2))
        assertFalse(UpdateRules.needUpdate(1, false, 2))
    }
}

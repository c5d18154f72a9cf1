/*
 * Plays the app's short sound effects through a four-stream SoundPool and one looping background
 * track through a lazily created MediaPlayer. attach must run first: it stores the application
 * context and loads every Sfx into the pool. Before that, play and startBgm return silently.
 * setPrefs copies the three switches that play and startBgm check, and starts or pauses the music
 * when its switch changes. release frees both players, and errors throughout are caught so audio
 * never interrupts the caller.
 */
package cn.valviren.bizhichongyuan.core.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log
import cn.valviren.bizhichongyuan.R
import cn.valviren.bizhichongyuan.core.prefs.AppPrefs

/**
 * 音效统一层。
 *
 * 设计：
 *  - SoundPool 最多 4 条流，播放短音效。
 *  - MediaPlayer 单例循环播放 BGM。
 *  - 所有播放点经此统一过闸；开关由调用方通过 setPrefs 传入。
 * */
object SoundCore {

    private const val TAG = "SoundCore"

    /**
     * The category picks which switch gates a sound: SFX uses sfxEnabled and HINT uses
     * hintEnabled.
     */
    enum class Category { SFX, HINT }

    /**
     * volume is passed as both the left and right level in play, so WIN plays at 0.75 on each
     * channel.
     */
    enum class Sfx(val rawRes: Int, val volume: Float, val category: Category) {
        TAP(R.raw.sfx_tap, 0.55f, Category.SFX),
        PICK(R.raw.sfx_pick, 0.5f, Category.SFX),
        SNAP(R.raw.sfx_snap, 0.7f, Category.SFX),
        WRONG(R.raw.sfx_wrong, 0.45f, Category.SFX),
        TICK(R.raw.sfx_tick, 0.5f, Category.HINT),
        WIN(R.raw.sfx_win, 0.75f, Category.HINT),
    }

    private var appContext: android.content.Context? = null
    /**
     * Set only after the pool is built and loaded, so a failed attach leaves it false and a later
     * attach tries again; release also resets it.
     */
    private var ready = false
    private var soundPool: SoundPool? = null
    /**
     * Holds the ids returned by SoundPool.load; release empties it, so play finds nothing until
     * attach reloads.
     */
    private val soundIds = HashMap<Sfx, Int>()
    private var mediaPlayer: MediaPlayer? = null

    /**
     * All three switches stay on until the first setPrefs call.
     */
    private var sfxEnabled = true
    private var hintEnabled = true
    private var bgmEnabled = true

    fun attach(context: android.content.Context) {
        if (ready) return
        val appCtx = context.applicationContext
        // Stored before the pool is built, so music can still start even if the pool setup throws.
        appContext = appCtx
        try {
            val attrs =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            val pool: SoundPool =
                SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build()
            for (sfx in Sfx.entries) {
                soundIds[sfx] = pool.load(appCtx, sfx.rawRes, 1)
            }
            soundPool = pool
            ready = true
        } catch (t: Throwable) {
            // 音效挂了不致命，本地降级为静默，不抛不阻断主链路
            Log.w(TAG, "音效池初始化失败（静默降级）：${t.message}")
        }
    }

    fun setPrefs(prefs: AppPrefs) {
        sfxEnabled = prefs.sfxEnabled
        hintEnabled = prefs.hintSoundEnabled
        val newBgm = prefs.bgmEnabled
        // Only a change toggles the music: off to on starts it, on to off pauses it. If the switch
        // stays on, startBgm runs again and does nothing while the music is already playing.
        if (newBgm != bgmEnabled) {
            bgmEnabled = newBgm
            if (newBgm) {
                startBgm()
            } else {
                pauseBgm()
            }
        } else if (newBgm) {
            startBgm()
        }
    }

    fun play(sfx: Sfx) {
        val on = when (sfx.category) {
            Category.SFX -> sfxEnabled
            Category.HINT -> hintEnabled
        }
        if (!on) return
        val pool = soundPool ?: return
        val id = soundIds[sfx] ?: return
        try {
            // Priority 1, loop 0 plays once, and rate 1f is normal speed.
            pool.play(id, sfx.volume, sfx.volume, 1, 0, 1f)
        } catch (_: Throwable) {
            // 播放不出不阻断主链路
        }
    }

    fun startBgm() {
        if (!bgmEnabled) return
        val ctx = appContext ?: return
        var mp = mediaPlayer
        // If create returns null or throws, mediaPlayer stays null and the next call tries again.
        if (mp == null) {
            mp = try {
                MediaPlayer.create(ctx, R.raw.bgm_main)?.apply {
                    isLooping = true
                    setVolume(0.32f, 0.32f)
                }
            } catch (_: Throwable) { null }
            if (mp != null) mediaPlayer = mp
        }
        try {
            if (mp != null && !mp.isPlaying) mp.start()
        } catch (t: Throwable) {
            Log.w(TAG, "BGM 启动失败：${t.message}")
        }
    }

    fun pauseBgm() {
        try {
            // Pausing keeps the player and its position, so a later startBgm resumes it instead of
            // creating a new one.
            val mp = mediaPlayer ?: return
            if (mp.isPlaying) mp.pause()
        } catch (_: Throwable) { /* no-op */ }
    }

    /**
     * appContext is kept, so startBgm can build a fresh player after release, but play stays
     * silent until attach runs again.
     */
    fun release() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Throwable) { /* no-op */ }
        mediaPlayer = null
        try {
            soundPool?.release()
        } catch (_: Throwable) { /* no-op */ }
        soundPool = null
        soundIds.clear()
        ready = false
    }

    /** 媒体音量是否为 0；查询失败时返回 false。 */
    fun systemVolumeZero(context: android.content.Context): Boolean {
        return try {
            val am = context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
            am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        } catch (_: Throwable) {
            false
        }
    }
}

/*
 * Stores values in a size-bounded cache, with every operation locked on the inner map. Both reads
 * and writes make an entry the most recent, and inserting beyond maxEntries drops the least
 * recently used entry.
 */
package cn.valviren.bizhichongyuan.core.anim

/**
 * 线程安全的帧位图 LRU 缓存。
 * 以 [maxEntries] 控制内存上限；超出时淘汰最久未使用的条目（access-order）。
 * 纯 Kotlin（基于 LinkedHashMap），不依赖 Android。
 */
class LruFrameCache<K : Any>(private val maxEntries: Int) {

    init {
        require(maxEntries > 0) { "maxEntries 必须为正" }
    }

    /**
     * With access order set to true, every lookup reorders the map. removeEldestEntry runs after
     * each insert, so with maxEntries 2, adding a third key evicts the key untouched longest.
     */
    private val map = object : LinkedHashMap<K, Any>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Any>): Boolean =
            size > maxEntries
    }

    var hitCount: Long = 0
        private set
    var missCount: Long = 0
        private set

    /** 若命中则返回并更新 LRU 顺序；未命中返回 null。 */
    fun get(key: K): Any? = synchronized(map) {
        val v = map[key]
        if (v != null) hitCount++ else missCount++
        v
    }

    /** 放入缓存（覆盖则刷新其 LRU 位置）；超限时淘汰最旧。 */
    fun put(key: K, value: Any) {
        synchronized(map) { map[key] = value }
    }

    /** 命中返回；否则调用 loader 生成、缓存并返回（null 不缓存）。 */
    fun getOrPut(key: K, loader: (K) -> Any?): Any? = synchronized(map) {
        val cached = map[key]
        if (cached != null) { hitCount++; return cached }
        missCount++
        val loaded = loader(key) ?: return null
        map[key] = loaded
        return loaded
    }

    fun clear() { synchronized(map) { map.clear() } }

    fun size(): Int = synchronized(map) { map.size }
}

/*
 * Records one round as a header plus timestamped events, kept in call order, and renders them as
 * JSON by hand. startRound comes first: it replaces the header, clears older events and logs
 * START. Each event map starts with keys t and e, followed by the caller's fields. snapshot and
 * toJson both read that same list.
 */
package cn.valviren.bizhichongyuan.core.puzzle

/**
 * 追加记录一局的事件（抓取/放回/锁定/提示/复活/加时/暂停恢复/起止），可导出为 JSON。
 *
 * 手写 JSON 序列化，无三方库。
 */
class MoveLog {

    data class LoggedEvent(val t: Long, val type: String, val fields: Map<String, Any>)

    object Event {
        const val START = "START"
        const val PICK = "PICK"
        const val DROP = "DROP"
        const val LOCK = "LOCK"
        const val HINT = "HINT"
        const val REVIVE = "REVIVE"
        const val ADD_TIME = "ADD_TIME"
        const val PAUSE = "PAUSE"
        const val RESUME = "RESUME"
        const val WIN = "WIN"
        const val LOSE = "LOSE"
    }

    class EventBuilder(val type: String) {
        /**
         * LinkedHashMap keeps fields in put order, so they serialize in call order; a repeated key
         * keeps its first position but takes the last value.
         */
        internal val fields = LinkedHashMap<String, Any>()
        fun put(key: String, value: Any): EventBuilder {
            fields[key] = value
            return this
        }
    }

    /**
     * Each entry pairs the timestamp with a map that already holds it under t; only the map is
     * serialized.
     */
    private val events = mutableListOf<Pair<Long, Map<String, Any>>>()
    private var header: Map<String, Any> = emptyMap()

    fun startRound(difficulty: Difficulty, baseSeconds: Int, seed: Long, atMillis: Long) {
        header = linkedMapOf(
            "v" to 1,
            "difficulty" to difficulty.name,
            "baseSeconds" to baseSeconds,
            "seed" to seed,
        )
        // Clearing before START keeps a previous round's events out of this round's log.
        events.clear()
        add(atMillis, Event.START) {
            put("difficulty", difficulty.name)
            put("seed", seed)
        }
    }

    fun add(atMillis: Long, type: String, block: EventBuilder.() -> Unit = {}) {
        val b = EventBuilder(type).apply(block)
        val map = mutableMapOf<String, Any>()
        map["t"] = atMillis
        map["e"] = type
        map.putAll(b.fields)
        events.add(atMillis to map)
    }

    fun eventCount(): Int = events.size

    /** 不可变快照。 */
    fun snapshot(): List<LoggedEvent> =
        events.map { LoggedEvent(it.first, it.second["e"] as String, it.second.toMap()) }

    fun headerSnapshot(): Map<String, Any> = header.toMap()

    /** 手写 JSON。顺序固定：header 键序 → "events":[ {t,e,...} ]。 */
    fun toJson(): String {
        val sb = StringBuilder(256)
        sb.append('{')
        var first = true
        for ((k, v) in header) {
            if (!first) sb.append(',')
            first = false
            sb.append(quote(k)).append(':').append(valueToJson(v))
        }
        // This comma separates the last header field from events; it is skipped when the header is
        // empty, which gives {"events":[...]}.
        if (header.isNotEmpty()) sb.append(',')
        sb.append("\"events\":[")
        var firstEvent = true
        for ((_, ev) in events) {
            if (!firstEvent) sb.append(',')
            firstEvent = false
            sb.append('{')
            var firstField = true
            for ((k, v) in ev) {
                if (!firstField) sb.append(',')
                firstField = false
                sb.append(quote(k)).append(':').append(valueToJson(v))
            }
            sb.append('}')
        }
        sb.append("]}")
        return sb.toString()
    }

    /**
     * Doubles are narrowed to Float before formatting, so they keep only float precision; ints,
     * longs and booleans print via toString.
     */
    private fun valueToJson(v: Any): String = when (v) {
        is String -> quote(v)
        is Float -> trimFloat(v)
        is Double -> trimFloat(v.toFloat())
        is Boolean -> v.toString()
        else -> v.toString()
    }

    private fun trimFloat(f: Float): String {
        val s = f.toString()
        // A trailing .0 is dropped so whole values print as integers: 3.0f becomes "3", while 1.5f
        // stays "1.5".
        return if (s.endsWith(".0")) s.dropLast(2) else s
    }

    private fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }
}

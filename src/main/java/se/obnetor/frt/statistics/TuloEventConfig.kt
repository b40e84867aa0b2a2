package se.obnetor.frt.statistics

import com.google.gson.Gson

data class TuloEventConfig(
        @com.google.gson.annotations.SerializedName("Tulo") val tulo: Map<String, String>,
        val defaultMissingValue: String,
        val commonMapping: Map<String, String>,
        val eventTypeMapping: Map<String, EventTypeMapping>,
        val events: Map<String, EventMapping>
) {
    companion object Factory {
        @JvmStatic
        fun fromMap(config: Map<String, Any?>): TuloEventConfig {
            val gson = Gson()
            // JSON round-trip converts the untyped map to typed fields; Gson ignores Kotlin
            // nullability, so absent keys stay null.
            return gson.fromJson(gson.toJson(config), TuloEventConfig::class.java)
        }
    }
}

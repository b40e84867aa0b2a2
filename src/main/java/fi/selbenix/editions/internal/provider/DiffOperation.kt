package fi.selbenix.editions.internal.provider

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * One change of a catalog diff: "add" or "update" puts `issue` in place of the issue with `uuid`
 * (appending it when there is none), "remove" drops the issue with `uuid`.
 */
data class DiffOperation(
    @SerializedName("op") val op: String,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("issue") val issue: JsonObject?,
)

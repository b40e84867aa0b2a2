package fi.selbenix.editions.internal.provider

import android.database.Cursor

/** Column positions of a catalog `issues` query, looked up once per cursor. */
internal class ColumnIndexes(cursor: Cursor) {
    val uuid = cursor.getColumnIndex("uuid")
    val productTag = cursor.getColumnIndex("product_tag")
    val publishedAt = cursor.getColumnIndex("published_at")
    val title = cursor.getColumnIndex("title")
    val coverUrl = cursor.getColumnIndex("cover_url")
    val coverWidth = cursor.getColumnIndex("cover_width")
    val coverHeight = cursor.getColumnIndex("cover_height")
    val isFree = cursor.getColumnIndex("is_free")

    /** The columns an Edition cannot be built without are all present. */
    fun isValid(): Boolean = uuid >= 0 && productTag >= 0 && publishedAt >= 0
}

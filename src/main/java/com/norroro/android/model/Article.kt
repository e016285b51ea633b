/*
 * Serializable article record whose snake_case JSON keys map to camelCase fields through
 * SerializedName.
 */
package com.norroro.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Article(
    val uid: String,
    val category: String,
    val title: String,
    val desc: String,
    val content: String,
    val link: String,
    @SerializedName("featured_image") val featuredImage: String,
    @SerializedName("release_date") val releaseDate: String,
    @SerializedName("is_hot") val isHot: Boolean
) : Serializable {
    /**
     * Falls back to the title when content is empty or whitespace, so a bodiless article still
     * shows its title.
     */
    val htmlContent: String get() {
        return if (content.isNotBlank()) content else title
    }
}

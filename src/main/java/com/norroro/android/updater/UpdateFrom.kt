/*
 * Names six possible update sources as enum constants.
 */
package com.norroro.android.updater

enum class UpdateFrom {
    GOOGLE_PLAY, GITHUB, AMAZON, FDROID, XML, JSON
}

/*
 * Lists seven UI mode kinds as plain enum values with no data or behaviour.
 */
package com.norroro.android

enum class UiModeType {
    NORMAL,
    DESK,
    CAR,
    TV,
    APPLIANCE,
    WATCH,
    VR,
}

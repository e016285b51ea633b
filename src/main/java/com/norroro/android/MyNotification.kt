/*
 * Collects string constants for API, network, article and user-state events, each built from the
 * package name, a dot and the constant's own name, for example com.norroro.android.USER_EXPIRED.
 */
package com.norroro.android

class MyNotification {
    companion object {
        private const val PACKAGE_NAME = "com.norroro.android"

        const val API_RESPONSE_ERROR = "${PACKAGE_NAME}.API_RESPONSE_ERROR"
        const val API_RESPONSE_ERROR_EXTRA_MSG_NAME = "${PACKAGE_NAME}.API_RESPONSE_ERROR_EXTRA_MSG_NAME"

        const val API_RESPONSE_FAILED = "${PACKAGE_NAME}.API_RESPONSE_FAILED"
        const val API_SERVICE_UNAVAILABLE = "${PACKAGE_NAME}.API_SERVICE_UNAVAILABLE"

        const val HAS_NEW_ARTICLE = "${PACKAGE_NAME}.HAS_NEW_ARTICLE"
        const val NETWORK_IS_NOT_AVAILABLE = "${PACKAGE_NAME}.NETWORK_IS_NOT_AVAILABLE"

        const val USER_EXPIRED = "${PACKAGE_NAME}.USER_EXPIRED"
        const val USER_CHECKED = "${PACKAGE_NAME}.USER_CHECKED"
    }
}

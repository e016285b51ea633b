package com.norroro.android

/**
 * MyConstant - Application-wide constants
 */
class MyConstant {
    companion object {
        /**
         * API client identification name
         */
        const val API_CLIENT_NAME = "androidtv-norroro"

        /**
         * JSON URL for fetching version information
         */
        const val VERSION_JSON_URL = "https://downloads.example/pubres/androidtv-norroro/andoridtv-norroro-latest.json"
    }
}

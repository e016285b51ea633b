package com.norroro.android.tv

import android.text.Editable
import android.text.TextWatcher

/**
 * Hands each new text of the watched field to onChange.
 */
class InputWatcher(private val onChange: (String) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Runs after every edit; a null Editable is passed on as an empty string.
        onChange(s?.toString() ?: "")
    }
}

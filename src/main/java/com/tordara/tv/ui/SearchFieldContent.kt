/*
 * Shows either the search text field or the app wordmark, depending on the shared searchOpen flag.
 * Each keystroke is written straight into the hoisted searchQuery state. The focus requester is
 * attached to the field so the caller can request focus on it once it appears. The keyboard
 * controller is used only to hide the keyboard when the IME search action fires, and a null
 * controller makes that a no-op.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import com.tordara.tv.ui.theme.Card
import com.tordara.tv.ui.theme.Line
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

@Composable
internal fun SearchFieldContent(
    searchFocusRequester: FocusRequester, keyboard: SoftwareKeyboardController?,
    searchQuery: MutableState<String>, searchOpen: MutableState<Boolean>,
) {
    // When the flag goes false the field leaves composition, but the query text lives in the
    // hoisted state rather than in the field.
    if (searchOpen.value) {
        // Single-line with the IME action set to Search; pressing it only hides the keyboard,
        // since the query is already updated on every keystroke.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            singleLine = true,
            leadingIcon = { Icon(Icons.Outlined.Search, null, tint = Purple) },
            placeholder = { Text("Search title, team, quality...", color = TextMuted) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocusRequester),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextMain, unfocusedTextColor = TextMain,
                focusedContainerColor = Card, unfocusedContainerColor = Card,
                cursorColor = Purple,
                focusedBorderColor = Purple, unfocusedBorderColor = Line,
            ),
        )
    } else {
        // Takes the title slot whenever search is closed.
        Wordmark(fontSize = 20.sp)
    }
}

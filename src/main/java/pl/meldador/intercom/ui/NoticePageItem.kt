/*
 * Renders one notice page as plain text inside a lazy list item, chosen by its position in the
 * given page list.
 */
package pl.meldador.intercom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class NoticePageItem(private val noticePages: List<String>) {
    @Composable
    fun LazyItemScope.NoticePage(index: Int) {
        // The index must be below noticePages.size, since the list lookup throws on any
        // out-of-range index.
        Text(noticePages[index])
    }
}

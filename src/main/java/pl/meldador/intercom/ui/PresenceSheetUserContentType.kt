package pl.meldador.intercom.ui

// Resolves the content type of the user item at the given index.
internal fun PresenceSheetUserContentType(contentType: (Any?) -> Any?, items: List<*>, index: Int): Any? =
    contentType(items[index])

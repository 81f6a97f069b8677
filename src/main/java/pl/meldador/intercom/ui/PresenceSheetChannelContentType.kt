package pl.meldador.intercom.ui

// Resolves the content type of the channel item at the given index.
internal fun PresenceSheetChannelContentType(contentType: (Any?) -> Any?, items: List<*>, index: Int): Any? =
    contentType(items[index])

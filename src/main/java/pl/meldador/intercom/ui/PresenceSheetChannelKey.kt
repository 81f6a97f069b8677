package pl.meldador.intercom.ui

// Resolves the key of the channel item at the given index.
internal fun PresenceSheetChannelKey(key: (Any?) -> Any?, items: List<*>, index: Int): Any? =
    key(items[index])

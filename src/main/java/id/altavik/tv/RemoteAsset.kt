package id.altavik.tv

/** One asset the server wants this box to have. */
data class RemoteAsset(val path: String, val size: Long, val type: String)

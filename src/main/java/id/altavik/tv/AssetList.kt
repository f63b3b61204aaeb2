/*
 * Pairs a version string with a list of remote assets in one immutable value.
 */
package id.altavik.tv

data class AssetList(val version: String, val assets: List<RemoteAsset>)

/*
 * Holds one upgrade description: links, change log, the forced-update flag and version strings.
 * Every field is nullable, and all but minSupportVersion have defaults, so the constructor needs
 * that one.
 */
package com.ixmeto.library.upgrade.entity

data class Data(
    val appDistributionLink: String? = "",
    val changeLog: String? = "",
    val downloadPath: String? = "",
    val forceUpdate: Boolean? = false,
    val minSupportVersion: String?,
    val shortVersion: String? = "0",
    val version: String? = "0.0.0"
){
    override fun toString(): String {
        return "Data(appDistributionLink=$appDistributionLink, changeLog=$changeLog, downloadPath=$downloadPath, forceUpdate=$forceUpdate, minSupportVersion=$minSupportVersion, shortVersion=$shortVersion, version=$version)"
    }
}

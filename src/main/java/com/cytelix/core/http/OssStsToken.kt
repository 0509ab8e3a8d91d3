/*
 * Holds the temporary storage upload credentials and target returned by a server: candidate hosts,
 * bucket, upload location, file name, expiry and key pair.
 */
package com.cytelix.core.http

data class OssStsToken(
    val Hosts: Array<String>?,
    val FileName: String,
    val Expiration: String,
    val Upload: String,
    val Host: String,
    val SecurityToken: String,
    val Bucket: String,
    val AccessKeyId: String,
    val AccessKeySecret: String
) {
    /**
     * Overridden because the generated data-class string would show the Hosts array by identity;
     * contentToString prints its elements, or null when absent.
     */
    override fun toString(): String {
        return "OssStsToken(Hosts=${Hosts?.contentToString()}, FileName='$FileName', Expiration='$Expiration', " +
                "Upload='$Upload', Host='$Host', SecurityToken='$SecurityToken', Bucket='$Bucket', " +
                "AccessKeyId='$AccessKeyId', AccessKeySecret='$AccessKeySecret')"
    }
}

/*
 * Flags a file as risky if its name's extension or its MIME type is in a blocklist, checking three
 * sources in turn and returning at the first hit.
 */
package unnamed

import android.webkit.MimeTypeMap

object RiskyFileChecker {

    /**
     * Entries must stay lowercase, because the extension is lowercased before lookup.
     */
    val DANGEROUS_EXTENSIONS = setOf(
        // Android / Java packages
        "apk", "apks", "xapk", "aab", "apkm", "dex", "jar", "so",
        // Scripts / executables
        "sh", "bat", "cmd", "exe", "msi", "scr", "com", "vbs", "js", "mjs",
        // Web / markup
        "html", "htm", "xhtml", "mhtml", "mht",
        // XML-based active formats
        "svg", "svgz"
    )

    val DANGEROUS_MIME_TYPES = setOf(
        "application/vnd.android.package-archive",
        "application/x-android-package-archive",
        "application/vnd.android.aab",
        "application/java-archive",
        "application/x-sh",
        "application/x-executable",
        "application/x-dosexec",
        "text/html",
        "application/xhtml+xml",
        "image/svg+xml",
        "multipart/related"
    )

    // Checks the file name's extension, the given MIME type and the MIME type mapped from the extension.
    fun isDangerous(name: String, mimeType: String?): Boolean {
        // Trailing dots are dropped first, so " Setup.APK. " yields "apk", while a name without a
        // dot yields an empty string.
        val extension = name
            .trim()
            .trimEnd('.')
            .substringAfterLast('.', "")
            .lowercase()

        if (extension in DANGEROUS_EXTENSIONS) return true

        // Parameters and case are removed, so "Text/HTML; charset=utf-8" becomes "text/html", and
        // a null type becomes an empty string.
        val normalizedMime = mimeType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            .orEmpty()

        if (normalizedMime in DANGEROUS_MIME_TYPES) return true

        if (extension.isNotEmpty()) {
            val mapped = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension)
                ?.lowercase()
            // This catches unlisted extensions whose platform-mapped type is on the MIME list.
            if (mapped != null && mapped in DANGEROUS_MIME_TYPES) return true
        }

        return false
    }
}

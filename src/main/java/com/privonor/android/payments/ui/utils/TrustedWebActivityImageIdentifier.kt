/*
 * Builds, serializes and parses identifiers for splash or web-activity images so that a changed
 * image can be told apart from an unchanged one. Each variant carries a Pipe, an ordered key/value
 * list written as "mode:x|key:value|…", and toString, equals and hashCode all work from that one
 * string. Identifiers are made either from real content (a file path or asset, or a drawable
 * resource, each hashed through TrustedWebActivityUtils.hashBitmap) or by fromString, which reads
 * a stored string back. Any input that fromString cannot read becomes Empty.
 */
package com.privonor.android.payments.ui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.DrawableCompat
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Identifier is serialized as a pipe string, either
 * * mode:empty for empty image
 * * mode:file|path_hash:...|last_modified:...|size:...|content_hash:... for file-based images
 * * mode:drawable|id:...|content_hash:... for drawable resources
 * where content hash is a hash of the image bitmap.
 */
sealed class TrustedWebActivityImageIdentifier private constructor(private val pipe: Pipe) {

    /**
     * Serializes to just "mode:empty", with no keys.
     */
    object Empty : TrustedWebActivityImageIdentifier(Pipe("empty"))

    /**
     * When pipe is null, the entries are added in a fixed order: path_hash, last_modified, size,
     * content_hash. A pipe passed in (from parsing) is kept as it is, including any extra keys it
     * holds.
     */
    class File @JvmOverloads constructor(
        val pathHash: Int,
        val lastModified: Long,
        val size: Long,
        val contentHash: String,
        pipe: Pipe? = null,
    ) : TrustedWebActivityImageIdentifier(
        pipe ?: Pipe("file")
            .append("path_hash", pathHash.toString())
            .append("last_modified", lastModified.toString())
            .append("size", size.toString())
            .append("content_hash", contentHash),
    ) {

        companion object {
            private const val TAG = "File"

            @JvmStatic
            fun create(context: Context, filepath: String): File? {
                // Any exception not handled below ends in the outer catch and returns null.
                return try {
                    // The path is kept only as String.hashCode, so two different paths with equal
                    // hashes give the same path_hash.
                    val pathHash = filepath.hashCode()
                    var lastModified: Long
                    var size: Long
                    var inputStream: InputStream

                    // Try to access file directly first
                    try {
                        // A path that does not exist makes FileInputStream throw
                        // FileNotFoundException, which is an IOException, so control moves to the
                        // assets branch.
                        val file = java.io.File(filepath)
                        size = file.length()
                        lastModified = file.lastModified()
                        inputStream = FileInputStream(file)
                    } catch (_: IOException) {
                        // Fallback to assets
                        try {
                            // Assets have no readable timestamp or length here, so both are
                            // recorded as 0 and only content_hash separates versions of an asset.
                            lastModified = 0L
                            size = 0L
                            inputStream = context.assets.open(filepath)
                        } catch (e: IOException) {
                            Log.e(TAG, "Failed to locate splash screen image at: $filepath", e)
                            return null
                        }
                    }

                    // The stream only showed that the file or asset exists.
                    inputStream.close()

                    // Load and hash the contents of the file
                    var bitmap: Bitmap? = null

                    try {
                        // decodeFile usually returns null rather than throwing when the path is
                        // missing or not an image, which leads into the assets retry.
                        bitmap = BitmapFactory.decodeFile(filepath)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to load from file path using factory: $filepath", e)
                    }

                    // If decoding from the file path failed, try assets fallback
                    if (bitmap == null) {
                        try {
                            inputStream = context.assets.open(filepath)
                            bitmap = BitmapFactory.decodeStream(inputStream)
                            inputStream.close()
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to load from assets: $filepath", e)
                        }
                    }

                    // Hash the decoded bitmap
                    val contentHash = bitmap?.let { TrustedWebActivityUtils.hashBitmap(it) }

                    // A file that cannot be decoded gives no identifier at all, whereas
                    // Drawable.create falls back to a timestamp.
                    if (contentHash == null) {
                        Log.e(TAG, "Failed to hash the contents: $filepath")
                        return null
                    }

                    File(pathHash, lastModified, size, contentHash)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to get file info: $filepath", e)
                    null
                }
            }

            /**
             * Only fromString calls this, after it has already branched on mode, so the exception
             * is not reached from there. A missing or non-numeric field returns null, which
             * fromString turns into Empty.
             */
            internal fun create(pipe: Pipe): File? {
                if (pipe.mode != "file") {
                    throw IllegalArgumentException("Not file")
                }

                val pathHash = pipe.get("path_hash")?.toIntOrNull() ?: return null
                val lastModified = pipe.get("last_modified")?.toLongOrNull() ?: return null
                val size = pipe.get("size")?.toLongOrNull() ?: return null
                val contentHash = pipe.get("content_hash") ?: return null

                return File(pathHash, lastModified, size, contentHash, pipe)
            }
        }
    }

    /**
     * Serializes as mode:drawable with id and then content_hash; a supplied pipe is kept
     * unchanged, as for File.
     */
    class Drawable @JvmOverloads constructor(
        val drawableId: Int,
        val contentHash: String,
        pipe: Pipe? = null,
    ) : TrustedWebActivityImageIdentifier(
        pipe ?: Pipe("drawable")
            .append("id", drawableId.toString())
            .append("content_hash", contentHash),
    ) {

        companion object {
            private const val DEFAULT_SIZE = 256
            private const val MAX_SIZE = 512

            @JvmStatic
            fun create(context: Context, @DrawableRes drawableId: Int): Drawable? {
                // Convert drawable to bitmap for hashing, with memory optimizations
                var bitmap: Bitmap? = null
                // Set only when this method allocates the bitmap, so the finally block never
                // recycles a bitmap owned by a BitmapDrawable.
                var shouldRecycle = false
                var hash: String? = null

                try {
                    val drawable = ContextCompat.getDrawable(context, drawableId)
                    if (drawable == null) {
                        Log.w(TAG, "Cannot load drawable: $drawableId")
                        return null
                    }

                    if (drawable is BitmapDrawable) {
                        // The drawable's own bitmap is hashed as is, at its full size, with no
                        // scaling.
                        bitmap = drawable.bitmap
                    } else {
                        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()

                        // Get intrinsic size, with fallback to default size
                        var width = wrappedDrawable.intrinsicWidth
                        var height = wrappedDrawable.intrinsicHeight

                        // Default to reasonable size if intrinsic size is invalid
                        if (width <= 0 || height <= 0) {
                            // Vector and color drawables often report -1, so for example an
                            // intrinsic size of -1 x -1 is drawn at 256x256.
                            Log.d(TAG, "Drawable has no intrinsic size, using default ${DEFAULT_SIZE}x${DEFAULT_SIZE}")
                            width = DEFAULT_SIZE
                            height = DEFAULT_SIZE
                        }

                        // Scale down if too large to avoid memory issues
                        if (width > MAX_SIZE || height > MAX_SIZE) {
                            // The longer side is scaled to MAX_SIZE and the aspect ratio is kept.
                            // For example 1024x768 gives scale 0.5 and a 512x384 bitmap; 600x100
                            // gives 512x85 after truncation.
                            val scale = MAX_SIZE.toFloat() / maxOf(width, height)
                            width = (width * scale).toInt()
                            height = (height * scale).toInt()
                            Log.d(TAG, "Scaled drawable for hashing to ${width}x${height}")
                        }

                        val createdBitmap = createBitmap(width, height)
                        bitmap = createdBitmap
                        shouldRecycle = true

                        val canvas = Canvas(createdBitmap)
                        // Bounds must match the bitmap, otherwise the drawable is drawn at its own
                        // bounds and the hash would not cover the whole image.
                        wrappedDrawable.setBounds(0, 0, width, height)
                        wrappedDrawable.draw(canvas)
                    }

                    if (bitmap == null) {
                        Log.w(TAG, "BitmapDrawable has null bitmap: $drawableId")
                        return null
                    }

                    // Hash the bitmap
                    hash = TrustedWebActivityUtils.hashBitmap(bitmap)
                } catch (e: OutOfMemoryError) {
                    // After this, or the catch below, hash stays null and the timestamp fallback
                    // is used.
                    Log.w(TAG, "Out of memory while hashing drawable $drawableId, using fallback", e)
                } catch (e: Exception) {
                    Log.w(TAG, "Error hashing drawable $drawableId", e)
                } finally {
                    // Clean up temporary bitmap if we created one
                    if (shouldRecycle && bitmap != null) {
                        try {
                            bitmap.recycle()
                        } catch (e: Exception) {
                            // Ignore recycle errors
                        }
                    }
                }

                // Fallback to a timestamp-based hash if hashing failed
                return Drawable(drawableId, hash ?: System.currentTimeMillis().toString(16))
            }

            internal fun create(pipe: Pipe): Drawable? {
                if (pipe.mode != "drawable") {
                    throw IllegalArgumentException("Not drawable")
                }

                val drawableId = pipe.get("id")?.toIntOrNull() ?: return null
                val contentHash = pipe.get("content_hash") ?: return null

                return Drawable(drawableId, contentHash, pipe)
            }
        }
    }

    /**
     * Entries keep insertion order, and the string form depends on that order. Values are split on
     * '|' when parsed, so a value or key that contains '|' does not read back the same.
     */
    data class Pipe(
        val mode: String,
        private val values: Map<String, String?> = LinkedHashMap(),
        private var cachedString: String? = null,
    ) {
        /**
         * The first value written for a key wins: a repeated key returns the same Pipe unchanged.
         * Otherwise a new Pipe is built from a LinkedHashMap copy with the key last and no cached
         * string.
         */
        fun append(key: String, value: String? = null): Pipe {
            if (values.containsKey(key)) {
                return this
            }
            return Pipe(mode, values + linkedMapOf(key to value))
        }

        /**
         * Tells an absent key (null) apart from a key stored with a null value (""), so callers
         * can reject only missing fields.
         */
        operator fun get(key: String): String? {
            if (!values.containsKey(key)) {
                return null
            }
            return values[key].orEmpty()
        }

        override fun toString(): String {
            if (cachedString == null) {
                // A null value is written as "key:" with nothing after the colon, and the result
                // is cached on first use.
                cachedString = buildString {
                    append("mode:$mode")
                    if (values.isNotEmpty()) {
                        append('|')
                        append(values.entries.joinToString("|") { (key, value) -> "$key:${value.orEmpty()}" })
                    }
                }
            }
            return cachedString!!
        }

        companion object {
            private const val TAG = "Pipe"

            fun parse(str: String): Pipe? {
                // Blank segments are dropped, so "mode:file||size:3|" reads the same as
                // "mode:file|size:3".
                val parts = str.split('|').filterNot { it.isBlank() }
                val modePart = parts.firstOrNull()
                if (modePart.isNullOrEmpty()) {
                    Log.e(TAG, "Mode is missing")
                    return null
                }
                // Only the text after the first colon is used, and a first part with no colon is
                // kept whole, so both "mode:file" and "file" give mode "file".
                val modeValue = modePart.substringAfter(':')
                val values: MutableMap<String, String?> = LinkedHashMap()
                for (part in parts.drop(1)) {
                    // A part with no colon, or one starting with a colon, has an empty key and is
                    // skipped.
                    val key = part.substringBefore(':', "")
                    if (key.isEmpty()) continue
                    // Splits at the first colon only, so "content_hash:a:b" keeps "a:b". An empty
                    // value such as "size:" is stored as null, which get then returns as "".
                    val value = part.substringAfter(':', "").ifEmpty { null }
                    values[key] = value
                }
                return Pipe(mode = modeValue, values = values)
            }
        }
    }

    /**
     * Any other identifier compared with Empty is equal only if it is Empty itself. All other
     * pairs are equal exactly when their pipe strings match, so a parsed identifier with extra
     * keys differs from one built from the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TrustedWebActivityImageIdentifier) {
            return false
        }
        if (other is Empty) {
            return this is Empty
        }

        // Compare cached pipe strings directly
        return pipe.toString().compareTo(other.pipe.toString()) == 0
    }

    override fun toString(): String {
        return pipe.toString()
    }

    override fun hashCode(): Int {
        // Uses the same pipe string as equals, so identifiers that are equal also give equal hash
        // codes.
        return pipe.toString().hashCode()
    }

    companion object {
        private const val TAG = "ImageIdentifier"

        /**
         * Never returns null: a null or empty string, an unparsable string, an unknown mode or a
         * missing or bad field all give Empty.
         */
        fun fromString(identifierString: String?): TrustedWebActivityImageIdentifier {
            if (identifierString.isNullOrEmpty()) {
                return Empty
            }
            val pipe = Pipe.parse(identifierString)
            if (pipe == null) {
                Log.w(TAG, "Failed to parse image identifier")
                return Empty
            }

            val imageIdentifier = when (pipe.mode) {
                "empty" -> Empty
                "file" -> File.create(pipe)
                "drawable" -> Drawable.create(pipe)
                else -> {
                    Log.e(TAG, "Unknown image identifier mode: ${pipe.mode}")
                    null
                }
            }

            // A null from File.create or Drawable.create means a required field was absent or not
            // numeric.
            return imageIdentifier ?: Empty
        }
    }
}

package com.taldeno.gameday.tracks.translate

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.Json

/** Keeps the machine-translation model's files in [dir]. Each file gets a SHA-256 seal beside
 *  it, and a manifest is written last. Only files go in and out here; the network is reached
 *  through the `open` parameter of [download]. */
class ModelStore(
    val dir: File,
    /** A model whose files may already be in [dir] from before the manifest existed. It is
     *  adopted when there is no manifest and every one of its files has the expected size. */
    private val legacy: MtModel? = null,
) {
    /** The manifest. It is written only after every file it lists is in place. */
    private val manifest get() = File(dir, MANIFEST)
    fun fileOf(f: ModelFile): File = File(dir, f.name)
    /** The seal beside a file: the SHA-256 the file was checked against. */
    private fun stamp(f: ModelFile): File = File(dir, f.name + ".sha256")

    /** The manifest's model, or an adopted legacy one, if every file it lists has its expected
     *  size. Only sizes are checked here; the files are not read. */
    fun installed(): MtModel? {
        val model = readManifest() ?: adoptLegacy() ?: return null
        // A missing file has length 0, so it fails here unless its expected size is 0.
        if (model.files.any { fileOf(it).length() != it.size }) return null
        return model
    }

    /** Last-modified time of the manifest, by the filesystem's clock. */
    fun installedAt(): Long = manifest.lastModified()

    /** True when the installed model has the same files as [model]. */
    fun ready(model: MtModel): Boolean = model.sameFilesAs(installed())

    /** Total size of the files in [dir]. */
    fun bytesOnDisk(): Long = dir.listFiles().orEmpty().sumOf { it.length() }

    /** Deletes every file in [dir] and the directory itself. */
    fun remove() {
        dir.listFiles().orEmpty().forEach { it.delete() }
        dir.delete()
    }

    /**
     * A missing, unreadable or malformed manifest counts as none.
     */
    private fun readManifest(): MtModel? = runCatching {
        json.decodeFromString(MtModel.serializer(), manifest.readText())
    }.getOrNull()

    private fun adoptLegacy(): MtModel? {
        val m = legacy ?: return null
        /* Only without a manifest, and only when every file has its expected size: the seals
           are stamped and the manifest is written for it. */
        if (manifest.exists() || m.files.any { fileOf(it).length() != it.size }) return null
        runCatching {
            m.files.forEach { stamp(it).writeText(it.sha256) }
            writeManifest(m)
        }.getOrNull() ?: return null
        return m
    }

    /** Written to a `.part` file first and then renamed over the manifest. */
    @Throws(IOException::class)
    private fun writeManifest(m: MtModel) {
        val part = File(dir, "$MANIFEST.part")
        part.writeText(json.encodeToString(MtModel.serializer(), m))
        if (!part.renameTo(manifest)) { part.delete(); throw IOException("couldn't keep the model's list") }
    }

    /** Whether [f] is already here: the right size, and either a seal that matches its hash or,
     *  without a seal, an identical entry in [legacy]. */
    private fun have(f: ModelFile): Boolean {
        if (fileOf(f).length() != f.size) return false
        val stamped = runCatching { stamp(f).readText().trim() }.getOrNull()
        // When a seal exists it decides alone; legacy is not consulted.
        if (stamped != null) return stamped == f.sha256
        return legacy?.files?.any {
            it.name == f.name && it.sha256 == f.sha256 && it.size == f.size
        } == true
    }

    /**
     * Fetches each file of [model] that isn't here already, one at a time, into a `.part` file.
     * Its size and SHA-256 are checked, then it is renamed into place and its seal is written.
     * Afterwards every other file in [dir] is removed and the manifest is written last.
     */
    fun download(
        model: MtModel,
        base: String,
        open: (String) -> InputStream,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        dir.mkdirs()
        // A manifest for different files is dropped before anything is fetched, so a download that
        // stops partway is never reported by installed() as the old model.
        if (!model.sameFilesAs(readManifest())) manifest.delete()
        val total = model.bytes
        var done = 0L
        for (f in model.files) {
            val dest = fileOf(f)
            if (have(f)) {
                // A file accepted through a legacy entry gets its seal here, so later checks go by
                // the seal alone.
                stamp(f).writeText(f.sha256)
                done += f.size
                progress(done, total)
                continue
            }
            // The old seal goes first, so a fetch that fails partway never leaves a seal vouching
            // for a file that was replaced or removed.
            stamp(f).delete()
            val part = File(dir, "${f.name}.part")
            val md = MessageDigest.getInstance("SHA-256")
            /* Hashed while the bytes are copied, so the file is never read back. */
            var got = 0L
            open(f.url(base)).use { ins ->
                part.outputStream().use { outs ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        got += n
                        // Stops as soon as the stream passes the expected size instead of reading
                        // the whole of an oversized body.
                        if (got > f.size) {
                            part.delete()
                            throw IOException("${f.name} is bigger than expected")
                        }
                        outs.write(buf, 0, n)
                        md.update(buf, 0, n)
                        progress(done + got, total)
                    }
                }
            }
            val digest = md.digest().toHex()
            // A short read shows up here as got below f.size; the hash check alone would catch it
            // too, but the size makes the message clearer.
            if (got != f.size || digest != f.sha256) {
                part.delete()
                throw IOException("${f.name} didn't check out ($got bytes, sha256 ${digest.take(12)}…)")
            }
            // renameTo may not replace an existing file on every platform, so the target is
            // removed first.
            dest.delete()
            if (!part.renameTo(dest)) {
                part.delete()
                throw IOException("couldn't keep ${f.name}")
            }
            stamp(f).writeText(f.sha256)
            done += f.size
        }
        /* Anything that isn't one of this model's files, their seals or the manifest goes. */
        val keep = model.files.flatMap { listOf(it.name, "${it.name}.sha256") }.toSet() + MANIFEST
        // This also clears leftover .part files, and it happens before the manifest is written.
        dir.listFiles().orEmpty().filter { it.name !in keep }.forEach { it.delete() }
        writeManifest(model)
    }

    companion object {
        /** Name of the manifest file in the model's folder. */
        const val MANIFEST = "installed.json"
        private val json = Json { ignoreUnknownKeys = true }

        /** SHA-256 of [file]'s contents as lowercase hex. */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().toHex()
        }

        /**
         * Negative bytes format unsigned, so every byte gives two digits: -1 gives "ff", and a
         * SHA-256 digest gives 64 characters.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }

}

/*
 * Mirrors a profile's source directory into a target directory, then writes config.yaml there from
 * the given text. Other files are copied only when newer than their copy and keep the source
 * timestamp, so later runs skip them. The config goes to a synced temp file that is renamed over
 * the old one, so readers see a whole file.
 */
package com.belnovo.diodos.common.util

import android.os.Build
import android.system.Os
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.walk

object EffectiveProfileWriter {
    private const val CONFIG_FILE_NAME = "config.yaml"
    private const val CONFIG_FILE_PREFIX = "config-"

    @Synchronized
    fun write(sourceDir: File, targetDir: File, content: String) {
        require(sourceDir.isDirectory)
        // Copying a directory into itself is refused.
        require(sourceDir.canonicalFile != targetDir.canonicalFile)
        check(targetDir.isDirectory || targetDir.mkdirs())

        sourceDir.walk().filter { it.isFile }.forEach { source ->
            val relativePath = File(source.relativeTo(sourceDir).path)
            // Only the top-level config.yaml is skipped, because that file comes from content
            // instead.
            if (relativePath.path == CONFIG_FILE_NAME) return@forEach
            val target = targetDir.resolve(relativePath)
            // Example: source and target both modified at 1000 means no copy, while a source at
            // 1200 is copied again.
            if (target.exists() && source.lastModified() <= target.lastModified()) return@forEach
            check(target.parentFile.isDirectory || target.parentFile.mkdirs())
            source.copyTo(target, overwrite = true)
            target.setLastModified(source.lastModified())
        }

        val targetConfig = targetDir.resolve(CONFIG_FILE_NAME)
        if (targetConfig.isFile
            && targetConfig.readText(Charsets.UTF_8) == content
        ) {
            // Unchanged text leaves the file and its timestamp untouched.
            return
        }

        val tmpFile = File.createTempFile(CONFIG_FILE_PREFIX, ".tmp", targetDir)
        try {
            tmpFile.outputStream().use {
                it.write(content.toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.move(
                    tmpFile.toPath(),
                    targetConfig.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } else {
                Os.rename(tmpFile.absolutePath, targetConfig.absolutePath)
            }
        } finally {
            // After a successful rename the temp path is gone, so this only removes what a failed
            // write left.
            tmpFile.delete()
        }
    }
}

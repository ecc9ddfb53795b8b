/*
 * Builds a zip archive in memory by having the manager write enhancedBackupData into a
 * ZipOutputStream and returning the buffer's bytes.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.EnhancedBackupData
import java.io.ByteArrayOutputStream
import java.util.zip.ZipOutputStream

internal class CreateOptimizedEnhancedBackupZipBytesLambda(
    private val manager: BackupRestoreManager,
    private val enhancedBackupData: EnhancedBackupData,
) {
    suspend operator fun invoke(): ByteArray {
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zos ->
            manager.writeEnhancedBackupToZip(enhancedBackupData, zos)
        }

        // Read only after use has closed the zip stream, because the archive's central directory
        // is written on close.
        return baos.toByteArray()
    }
}

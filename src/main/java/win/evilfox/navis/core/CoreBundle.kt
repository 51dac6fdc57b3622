package win.evilfox.navis.core

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Распаковывает бинарники ядра из assets в filesDir для текущего ABI и возвращает пути к ним.
 * Бинарники хранятся в assets/cores/<abi>/<name>.
 */
object CoreBundle {

    data class Paths(
        val xray: File?,
        val hysteria: File?,
        val naive: File?,
    )

    /** ABI, под который отдаём бинарники: arm64-v8a, затем armeabi-v7a, затем x86_64, иначе первый из поддерживаемых. */
    fun abi(): String {
        val preferred = Build.SUPPORTED_ABIS
        return when {
            "arm64-v8a" in preferred -> "arm64-v8a"
            "armeabi-v7a" in preferred -> "armeabi-v7a"
            "x86_64" in preferred -> "x86_64"
            else -> preferred.firstOrNull() ?: "arm64-v8a"
        }
    }

    fun ensure(context: Context): Paths {
        val abi = abi()
        val dst = File(context.filesDir, "cores/$abi")
        dst.mkdirs()
        val updated = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        for (name in listOf("xray", "hysteria", "naive")) {
            val out = File(dst, name)
            val src = try {
                context.assets.open("cores/$abi/$name")
            } catch (e: Exception) {
                continue // ядра этого ABI нет в сборке
            }
            try {
                src.use {
                    // A core copied before the app was last installed or updated is replaced.
                    if (!out.exists() || out.length() == 0L || out.lastModified() < updated) {
                        // Copied beside it first, so a copy that fails partway leaves no truncated core.
                        val tmp = File(dst, "$name.tmp")
                        FileOutputStream(tmp).use { os -> src.copyTo(os) }
                        tmp.renameTo(out)
                        out.setExecutable(true, false)
                    }
                }
            } catch (e: Exception) {
                // ошибка копирования одного ядра не мешает остальным
            }
        }
        return Paths(
            xray = File(dst, "xray").takeIf { it.exists() },
            hysteria = File(dst, "hysteria").takeIf { it.exists() },
            naive = File(dst, "naive").takeIf { it.exists() },
        )
    }

    /**
     * Извлекает из ZIP-ассета первый файл, имя которого оканчивается на binaryName,
     * в destDir/binaryName и делает его исполняемым.
     */
    @Throws(IOException::class)
    fun extractZipAsset(context: Context, assetZip: String, destDir: File, binaryName: String) {
        destDir.mkdirs()
        context.assets.open(assetZip).use { input ->
            ZipInputStream(input).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory && entry.name.endsWith(binaryName)) {
                        val out = File(destDir, binaryName)
                        FileOutputStream(out).use { os -> zis.copyTo(os) }
                        out.setExecutable(true, false)
                        return
                    }
                    entry = zis.nextEntry
                }
            }
        }
    }
}

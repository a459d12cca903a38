/*
 * Stand-in for the offline-module server that the app's module library talks to, for the start
 * command on this machine. It serves each folder under stubs/modules as a module: its list
 * (GET /modules), its manifest (GET /modules/<id>) and its package zipped on request
 * (GET /packages/<id>-<version>.zip). A module's version is its folder's last change time.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ModuleServer(private val modulesDir: File, port: Int) {

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val base = "http://localhost:$port/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun version(module: File) =
        module.walkTopDown().maxOf { it.lastModified() }.toString()

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val modules = modulesDir.listFiles { file -> file.isDirectory }.orEmpty().associateBy { it.name }
        when {
            path == listOf("modules") -> send(exchange, 200, "application/json",
                modules.entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${version(it.value)}\"" }.toByteArray())
            path.size == 2 && path[0] == "modules" -> {
                val module = modules[path[1]] ?: return send(exchange, 404, "text/plain", "not registered".toByteArray())
                val version = version(module)
                send(exchange, 200, "application/json", ("{\"moduleId\":\"${module.name}\",\"env\":\"\"," +
                        "\"version\":\"$version\",\"entryUrl\":\"https://${module.name}.offline.example/index.html\"," +
                        "\"packageUrl\":\"${base}packages/${module.name}-$version.zip\"}").toByteArray())
            }
            path.size == 2 && path[0] == "packages" -> {
                val module = modules[path[1].substringBeforeLast('-')] ?: return send(exchange, 404, "text/plain", ByteArray(0))
                send(exchange, 200, "application/zip", zip(module))
            }
            else -> send(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    private fun zip(module: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            module.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(module).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/*
 * Holds one process-wide map that backs the memory storage calls.
 */
package app.storage

object MemoryData {
    val memorySp:HashMap<String,String> = HashMap()
}

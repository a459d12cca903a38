/*
 * A runtime exception that carries a numeric code alongside its message.
 */
package app.exception

class CodedException(val code: Int, override val message: String) : RuntimeException(message)

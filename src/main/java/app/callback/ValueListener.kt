/*
 * A single-method listener that receives one value of type T.
 */
package app.callback

interface ValueListener<T> {
    fun onValue(value: T)
}

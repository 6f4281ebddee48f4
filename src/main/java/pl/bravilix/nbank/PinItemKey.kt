/*
 * Turns a key function on elements into one on indexes by reading items[index].
 */
package pl.bravilix.nbank

class PinItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val element = items.get(index)
        return key.invoke(element)
    }
}

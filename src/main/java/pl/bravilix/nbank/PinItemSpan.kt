/*
 * Turns a span function on elements into one on grid indexes, keeping the span scope.
 */
package pl.bravilix.nbank

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PinItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException.
        val element: Any? = items.get(index)
        return span.invoke(scope, element)
    }
}

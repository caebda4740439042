/*
 * Chains a tie-break onto an existing customer comparator: when the previous comparison returns
 * zero, customers fall back to ascending id order.
 */
package ir.dordabex.customermanager

class FindCustomerThenById<T>(private val previous: Comparator<AiQueryData.Customer>) :
    Comparator<AiQueryData.Customer> {
    override fun compare(a: AiQueryData.Customer?, b: AiQueryData.Customer?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as AiQueryData.Customer).id, (b as AiQueryData.Customer).id)
    }
}

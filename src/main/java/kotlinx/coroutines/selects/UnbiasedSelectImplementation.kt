package kotlinx.coroutines.selects

/**
 * The only difference between [UnbiasedSelectImplementation] and [SelectImplementation] is that
 * the former one randomly shuffles clause registrations upon select invocation,
 * providing an unbiased select.
 */
@PublishedApi
internal open class UnbiasedSelectImplementation<R> protected constructor() : SelectImplementation<R>(null) {
    @JvmField
    var g: MutableList<ClauseData> = arrayListOf()

    /**
     * Shuffles the collected clauses, registers them in the new order and empties the list.
     */
    fun C() {
        // Clearing in finally empties the list even when a registration throws, so clauses never
        // carry over into another select.
        try {
            g.shuffle()
            for (data in g) {
                data.w()
            }
        } finally {
            g.clear()
        }
    }

    override fun SelectClause0.b(block: suspend () -> R) {
        g += ClauseData(b(), a(), d(), i(), block, c())
    }

    override fun <Q> SelectClause1<Q>.e(block: suspend (Q) -> R) {
        g += ClauseData(b(), a(), d(), null, block, c())
    }

    override suspend fun p(): R {
        // Clauses collected by b and e are registered only here, in shuffled order, before the
        // base p() runs.
        C()
        return super.p()
    }
}

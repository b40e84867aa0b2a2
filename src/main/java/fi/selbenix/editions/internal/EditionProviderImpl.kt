/*
 * Forwards edition queries to the catalog list provider. The paged listing is returned directly,
 * while a single edition is looked up in a coroutine on the main scope and then handed to the
 * completion.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

internal class EditionProviderImpl(
    private val staticEditionListProvider: EditionsDatabaseListProvider,
) : EditionProvider {
    /** Must be called on the main thread, like the catalog it queries. */
    override fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, pageSize: Int?): Paginator =
        staticEditionListProvider.editions(productTags, startDate, endDate, pageSize)

    override fun edition(id: UUID, completion: (Edition?) -> Unit) {
        // The caller returns at once; completion receives whatever the catalog lookup yields, null
        // included.
        Scopes.main.launch {
            completion(staticEditionListProvider.edition(id))
        }
    }
}

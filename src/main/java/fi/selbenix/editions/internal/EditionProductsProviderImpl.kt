package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val staticEditionListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider {
    override fun products(completion: (List<EditionsProduct>) -> Unit) {
        Scopes.main.launch {
            completion(staticEditionListProvider.products())
        }
    }
}

/*
 * Holds the catalog list provider but implements no members, since EditionProductsProvider
 * declares none.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider

internal class EditionProductsProviderImpl(
    private val staticEditionListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider

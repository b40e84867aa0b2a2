package fi.selbenix.editions

public interface EditionProductsProvider {
    /** The catalog's products, delivered on the main thread. */
    public fun products(completion: (List<EditionsProduct>) -> Unit)
}

package se.obnetor.iap.provisioning.permission

import se.obnetor.frtutilities.ResourceManager

/**
 * Maps a permission (e.g. "epaper") to the product tags that grant it, as listed in the config
 * behind [resourceManager].
 */
class PermissionManager(private val resourceManager: ResourceManager) {

    /** The products for [permission], or null when the config does not list it. */
    fun productsForPermission(permission: String): List<String>? {
        val products = resourceManager.json()?.get(permission)
        if (products == null || !products.isJsonArray) return null
        return products.asJsonArray.map { it.asString }
    }
}

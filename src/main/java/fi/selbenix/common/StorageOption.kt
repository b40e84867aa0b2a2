package fi.selbenix.common

/** Where the SDK keeps its files. */
enum class StorageOption {
    INTERNAL
}

package fi.selbenix.editions.internal.provider

/** One organization's catalog file, attached by CatalogDatabase under the organization's name. */
public class OrganizationCatalogDatabase(public val organization: String, public val path: String)

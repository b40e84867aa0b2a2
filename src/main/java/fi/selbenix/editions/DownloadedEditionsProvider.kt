package fi.selbenix.editions

public interface DownloadedEditionsProvider {
    /** Editions whose download finished and which can be opened. */
    public fun downloadedEditions(): List<DownloadedEdition>
}

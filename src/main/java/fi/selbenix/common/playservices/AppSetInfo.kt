package fi.selbenix.common.playservices

/** The app set id and its scope; empty when Play services cannot give one. */
data class AppSetInfo(val id: String, val scope: Int) {
    companion object {
        fun empty(): AppSetInfo = AppSetInfo(id = "", scope = 0)
    }
}

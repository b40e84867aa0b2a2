/*
 * Enriches each statistics event with attributes derived from the event's own attributes before
 * the event is passed on. onEvent copies the event with buildUpon, adds one attribute per private
 * helper, then merges the extra JSON-quoted page data that only "epaperNavigateToPage" events get,
 * and builds the result. Every helper reads the original event and no helper reads another's
 * output, so their order does not matter. The one exception is the merged map: it is applied last
 * and repeats the keys IssueGuid, IssueName, ProductName and PageAnalyticsID, so those keys are
 * set a second time for epaper page events.
 */
package se.obnetor.frt.statistics

import com.google.gson.Gson

class TuloEventInterceptor : StatisticsEventInterceptor {

    /**
     * Several helpers return null when their source is missing or is not a String. Others use
     * string templates, where a missing attribute becomes the literal text "null". What the
     * builder does with a null value is up to StatisticsEvent.
     */
    override fun onEvent(event: StatisticsEvent): StatisticsEvent {
        return event.buildUpon()
            .attribute("appType", "Android")
            .attribute("listEventName", getListEventName(event))
            .attribute("pageType", getPageType(event))
            .attribute("articleViewName", getArticleViewName(event))
            .attribute("hillaViewName", getHillaViewName(event))
            .attribute("hillaScreenName", getHillaScreenName(event))
            .attribute("hillaArticleScreenName", getHillaArticleScreenName(event))
            .attribute("hillaUserData", getHillaUserData(event))
            .attribute("hillaArticleRead", getHillaArticleRead(event))
            .attribute("article.authorNames", getAuthorNames(event))
            .attribute("article.section", getSection(event))
            .attribute("article.organisation", getOrganisation(event))
            .attribute("hillaEditionId", getEditionId(event))
            .attribute("IssueGuid", getIssueGuid(event))
            .attribute("IssueName", getIssueName(event))
            .attribute("ProductName", getProductName(event))
            .attribute("PageAnalyticsID", getPageAnalyticsID(event))
            .attribute("viewName", getViewName(event))
            .attributes(getEpaperNavigateToPageData(event))
            .build()
    }
    
    /**
     * For any other event name this returns an empty map, so attributes(...) adds nothing. Each
     * value is passed through getFilterData, so IssueName "Morning" is stored as "\"Morning\""
     * with quotes, and a missing key is stored as "\"null\"".
     */
    private fun getEpaperNavigateToPageData(event: StatisticsEvent): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        if (event.eventName != "epaperNavigateToPage") return result
        
        // toString() on a missing value also gives "null", so these two lines behave like the
        // template lines below.
        result["IssueGuid"] = getFilterData(event.attributes["IssueGuid"].toString())
        result["IssueName"] = getFilterData(event.attributes["IssueName"].toString())
        result["IssuePageGuid"] = getFilterData("${event.attributes["IssuePageGuid"]}")
        result["ProductTag"] = getFilterData("${event.attributes["ProductTag"]}")
        result["PageViewDuration"] = getFilterData("${event.attributes["PageViewDuration"]}")
        result["ProductName"] = getFilterData("${event.attributes["ProductName"]}")
        
        result["Orientation"] = getFilterData("${event.attributes["Orientation"]}")
        result["IssueContentPageNumber"] = getFilterData("${event.attributes["IssueContentPageNumber"]}")
        result["IssuePageCount"] = getFilterData("${event.attributes["IssuePageCount"]}")
        result["IssuePageNumber"] = getFilterData("${event.attributes["IssuePageNumber"]}")
        
        result["PageAnalyticsID"] = getFilterData("${event.attributes["PageAnalyticsID"]}")
        
        result["Organization"] = getFilterData("${event.attributes["Organization"]}")
        result["Product"] = getFilterData("${event.attributes["Product"]}")
        
        return result
    }
    
    /**
     * Gson.toJson on a String produces a quoted and escaped JSON string literal, for example a"b
     * becomes "a\"b". A new Gson is created on every call.
     */
    private fun getFilterData(value: String) =  Gson().toJson(value)
    
    /**
     * A missing viewName becomes the text "null". The same holds for IssueName, IssueGuid and
     * editionId below.
     */
    private fun getViewName(event: StatisticsEvent) = "${event.attributes["viewName"]}"
    
    /**
     * The top-level PageAnalyticsID and ProductName are JSON-quoted, while IssueGuid and IssueName
     * are passed unquoted.
     */
    private fun getPageAnalyticsID(event: StatisticsEvent) = Gson().toJson("${event.attributes["PageAnalyticsID"]}")
    
    private fun getProductName(event: StatisticsEvent) = Gson().toJson("${event.attributes["ProductName"]}")
    
    private fun getIssueName(event: StatisticsEvent) = "${event.attributes["IssueName"]}"
    
    private fun getIssueGuid(event: StatisticsEvent) = "${event.attributes["IssueGuid"]}"
    
    private fun getEditionId(event: StatisticsEvent) = "${event.attributes["editionId"]}"
    
    private fun getOrganisation(event: StatisticsEvent) = getArticleAttribute(event, "organisation")

    private fun getSection(event: StatisticsEvent) = getArticleAttribute(event, "section")

    private fun getAuthorNames(event: StatisticsEvent) = getArticleAttribute(event, "author")

    /**
     * Returns null when there is no "article" attribute, when it is not a Map, when the key is
     * absent, or when the value is not a String. Numeric or boolean article fields are therefore
     * dropped.
     */
    private fun getArticleAttribute(event: StatisticsEvent, key: String): String? {
        return event.attributes["article"]
            ?.let { it as? Map<*, *> }
            ?.get(key)
            ?.let { it as? String }
    }

    /**
     * hillaArticleRead carries the same value as viewName.
     */
    private fun getHillaArticleRead(event: StatisticsEvent) = "${event.attributes["viewName"]}"

    /**
     * Only a viewName of "viewShow" yields UserData, always with state "open". Precondition:
     * isPremium, articleUUID, moduleTitle and moduleId must be present Strings, otherwise a cast
     * or !! throws and onEvent fails.
     */
    private fun getHillaUserData(event: StatisticsEvent): UserData? {
        return if (event.attributes["viewName"] == "viewShow") {
            val isPremium: String = event.attributes["isPremium"] as String
            val articleUUID = (event.attributes["articleUUID"] as? String)!!
            val articleTitle: String = (event.attributes["moduleTitle"] as? String)!!
            val section = event.attributes["moduleId"] as String
            UserData("open", isPremium, articleUUID, articleTitle, section)
        } else null
    }

    /**
     * A missing, non-String or empty moduleTitle gives null. Otherwise the title is JSON-quoted,
     * so Sport becomes "\"Sport\"". TuloService later reads this attribute with its quotes
     * stripped.
     */
    private fun getHillaArticleScreenName(event: StatisticsEvent): String? {
        val value = event.attributes["moduleTitle"] as? String
        return if (value.isNullOrEmpty()) null
        else getFilterData(value)
    }

    /**
     * The only rename is "articleView" to "article". Every other String passes through unchanged,
     * and a non-String value gives null.
     */
    private fun getHillaViewName(event: StatisticsEvent): String? {
        val viewName = event.attributes["viewName"] as? String ?: return null
        return when (viewName) {
            "epaper" -> "epaper"
            "articleReadView" -> "articleReadView"
            "article" -> "article"
            "articleView" -> "article"
            "articleListView" -> "articleListView"
            else -> viewName
        }
    }

    /**
     * moduleName is only checked for presence. The result is the JSON-quoted moduleTitle, and only
     * when both attributes are Strings.
     */
    private fun getHillaScreenName(event: StatisticsEvent): String? {
        val moduleName = event.attributes["moduleName"] as? String
        val moduleTitle = event.attributes["moduleTitle"] as? String
        return if (moduleName != null && moduleTitle != null) Gson().toJson(moduleTitle)
        else null
    }

    /**
     * This reads "moduleID" with a capital D, unlike getHillaUserData, which reads "moduleId". For
     * example, "epaper_tabs_2" gives "epaper_tabs", and "news" or a missing id gives
     * "article_view".
     */
    private fun getArticleViewName(event: StatisticsEvent): String? {
        if (event.attributes["viewName"] != "article") {
            return null
        }
        val moduleId = event.attributes["moduleID"] as? String
        if (moduleId != null && moduleId.startsWith("epaper_tabs")) {
            return "epaper_tabs"
        }
        return "article_view"
    }

    /**
     * "front_tabs" gives "homepage" and "news" gives "news page". A missing or non-String id gives
     * null.
     */
    private fun getPageType(event: StatisticsEvent): String? {
        val moduleId = event.attributes["moduleID"] as? String ?: return null
        if (moduleId == "front_tabs") {
            return "homepage"
        }
        return "$moduleId page"
    }

    /**
     * This uses the same "front_tabs" check as getPageType, but every other id maps to
     * "main_view".
     */
    private fun getListEventName(event: StatisticsEvent): String? {
        val moduleId = event.attributes["moduleID"] as? String ?: return null
        if (moduleId == "front_tabs") {
            return "homepage"
        }
        return "main_view"
    }

    /**
     * The constructor order maps state, then type from isPremium, articleId from articleUUID,
     * title from moduleTitle and section from moduleId.
     */
    class UserData(var state: String, var type: String, var articleId: String, var title: String, var section: String)
}

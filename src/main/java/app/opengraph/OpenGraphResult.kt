package app.opengraph

/** What a page's Open Graph tags say about it. */
class OpenGraphResult(
    var title: String? = null,
    var description: String? = null,
    var url: String? = null,
    var image: String? = null,
    var videoUrl: String? = null
) {
    val imageUrl: String?
        get() = image
}

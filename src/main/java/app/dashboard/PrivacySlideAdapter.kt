/*
 * Shows a fixed sequence of privacy slides in a RecyclerView, each an image with a note, built
 * once at construction from app resources. Only the last slide carries a policy URL. Slides with a
 * URL show a read-full-policy link that opens it in a browser, and the others hide the link. A
 * slide whose drawable comes back null is skipped, so there can be fewer than five rows, and later
 * slides move up a position.
 */
package app.dashboard

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import io.id123.unionid.R
import model.PrivacySlide
import app.util.AppUtils

class PrivacySlideAdapter(private val context: Context) : RecyclerView.Adapter<PrivacySlideAdapter.SlideViewHolder>() {

    private val layoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Must stay above the init block: property initializers and init blocks run in declaration
     * order, so otherwise init would add to a list that is not yet set.
     */
    private val slides: ArrayList<PrivacySlide> = arrayListOf()

    init {
        drawable(R.drawable.privacy_slide_one_img)?.let {
            slides.add(
                PrivacySlide(
                    it,
                    str(R.string.privacy_slide1_text),
                    null
                )
            )
        }

        drawable(R.drawable.privacy_slide_two_img)?.let {
            slides.add(
                PrivacySlide(
                    it,
                    str(R.string.privacy_slide2_text),
                    null
                )
            )
        }

        drawable(R.drawable.privacy_slide_third_img)?.let {
            slides.add(
                PrivacySlide(
                    it,
                    str(R.string.privacy_slide3_text),
                    null
                )
            )
        }

        drawable(R.drawable.privacy_slide_fourth_img)?.let {
            slides.add(
                PrivacySlide(
                    it,
                    str(R.string.privacy_slide4_text),
                    null
                )
            )
        }

        drawable(R.drawable.privacy_slide_fifth_img)?.let {
            slides.add(
                PrivacySlide(
                    it,
                    str(R.string.privacy_slide5_text),
                    "https://www.vendor.example/app/privacy-policy/"
                )
            )
        }
    }

    /**
     * A getter with no backing field, so init can call it even though it is declared later; each
     * access returns a new lambda.
     */
    private val str: (Int) -> String
        get() = {
            context.resources.getString(it)
        }

    /**
     * A null result makes init leave that slide out.
     */
    private fun drawable(@DrawableRes id: Int): Drawable? {
        return ResourcesCompat.getDrawable(context.resources, id, null)
    }

    /**
     * Reached only from the policy link, which is shown only for slides whose URL is non-null.
     */
    private fun openPolicy(position: Int, view: View) {
        AppUtils.openUrlInBrowser(context, slides[position].url)
    }

    override fun getItemCount(): Int {
        return slides.size
    }

    override fun onBindViewHolder(viewHolder: SlideViewHolder, position: Int) {
        // OR keeps the existing paint flags, so rebinding a recycled view leaves them the same.
        viewHolder.policyText.paintFlags = viewHolder.policyText.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Both branches set visibility because holders are reused across slides with and without a
        // URL.
        if (slides[position].url != null) {
            viewHolder.policyLayout.visibility = View.VISIBLE
        } else {
            viewHolder.policyLayout.visibility = View.GONE
        }

        viewHolder.imageView!!.setImageDrawable(slides[position].drawable)
        viewHolder.noteText.text = slides[position].text

        // Reset on every bind so the click captures this row's position, not one from an earlier
        // binding.
        viewHolder.policyLayout.setOnClickListener{ openPolicy(position, it) }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): SlideViewHolder {
        val itemView = layoutInflater.inflate(R.layout.list_item_privacy, viewGroup, false)
        return SlideViewHolder(itemView)
    }

    class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView? = itemView.findViewById(R.id.image_view)
        val noteText: TextView = itemView.findViewById(R.id.tv_privacy_note)
        val policyLayout: LinearLayout = itemView.findViewById(R.id.layout_read_full_policy)
        val policyText: TextView = itemView.findViewById(R.id.tv_read_full_policy)
    }
}

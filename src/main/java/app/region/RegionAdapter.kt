/*
 * Shows a list of regions in a RecyclerView, one row per region displaying its name. Each bound
 * row stores its position as a string tag. A click reads that tag back, parses it to an Int and
 * passes it to the listener supplied by the caller.
 */
package app.region

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import api.regions.Region
import io.id123.unionid.R

class RegionAdapter(
  private val context: Context,
  mRegions: ArrayList<Region?>?,
  private val listener: OnItemClickListener
) : RecyclerView.Adapter<RegionAdapter.ViewHolder>() {
  private val inflater: LayoutInflater = LayoutInflater.from(context)

  /**
   * A null list becomes an empty one, so getItemCount returns 0 rather than failing.
   */
  private var regions = mRegions as ArrayList<Region>? ?: arrayListOf()

  override fun getItemCount(): Int {
    return regions.size
  }

  override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
    viewHolder.title.text = regions[position].name


  // Tag holds the position; content description is for accessibility
  viewHolder.rootLayout.tag = "" + position
  viewHolder.rootLayout.contentDescription = "${regions[position].name} Button"
  viewHolder.rootLayout.setOnClickListener { view -> handleClick(view)}
}

override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
val view = inflater.inflate(R.layout.item_region, null, false)
return ViewHolder(view)
}

private fun handleClick(view: View) {
// The tag was set during binding as a decimal string, so toInt recovers the bound position, for
// example "3" gives 3.
val position = view.tag as String
listener.onItemSelected(position.toInt())
}


inner class ViewHolder(itemView: View) :
  RecyclerView.ViewHolder(itemView) {
  val title: TextView = itemView.findViewById(R.id.tv_card_name)
  val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root_layout)
}

interface OnItemClickListener {
  fun onItemSelected(position: Int)
}
}

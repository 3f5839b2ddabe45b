/*
 * Backs a list of email strings for a ListView-style widget, and tapping a row's text reports that
 * row's email to the listener. Rows are recycled through convertView, with each row's holder kept
 * in the view tag so a reused row skips the view lookup.
 */
package app.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import io.id123.unionid.R

class EmailPopupListAdapter(
  private val context: Context,
  private val emails: ArrayList<String>,
  private val listener: OnEmailSelectedListener
) : BaseAdapter() {

  private val inflater: LayoutInflater = LayoutInflater.from(context)

  private fun onEmailClick(position: Int, view: View) = listener.onEmailSelected(
      emails[position]
  )

  override fun getCount(): Int {
    return emails.size
  }

  override fun getItem(position: Int): Any {
    return emails[position]
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

    val holder: ListRowHolder
    val view: View?

    if (convertView == null) {
      view = inflater.inflate(R.layout.item_email_list, parent, false)
      holder = ListRowHolder(view)
      // The holder is kept in the tag so the else branch can read it back from a recycled view.
      view!!.tag = holder
    } else {
      view = convertView
      holder = convertView.tag as ListRowHolder
    }

    // Set on every call, since a recycled view may still hold a listener bound to another
    // position.
    holder.emailText.setOnClickListener { onEmailClick(position, it) }
    holder.emailText.text = emails[position]

    return view
  }

  private class ListRowHolder(view: View?) {
    val emailText: TextView = view?.findViewById<TextView>(R.id.tv_email) as TextView
  }

  interface OnEmailSelectedListener {
    fun onEmailSelected(email: String)
  }
}

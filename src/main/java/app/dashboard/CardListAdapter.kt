/*
 * Shows a list of cards in a RecyclerView, one row per card with organization, card name and type,
 * plus a red status line only for cards whose design is not active. Taps travel back by position:
 * binding writes the row index as a string tag on the root layout, and the shared click handler
 * parses that tag and hands the int to the listener.
 */
package app.dashboard

import app.account.Card
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.id123.unionid.R

class CardListAdapter(
  private val context: Context,
  cards: ArrayList<Card>?,
  private val listener: OnCardClickListener
) : RecyclerView.Adapter<CardListAdapter.CardViewHolder>() {

  /**
   * A null list becomes an empty one, so the adapter reports zero rows instead of failing.
   */
  private val cards: ArrayList<Card> = cards ?: arrayListOf()
  private val inflater: LayoutInflater = LayoutInflater.from(context)

  /**
   * Relies on the tag written during binding; a row bound at position 3 carries "3" and reports 3
   * to the listener.
   */
  private fun onCardClick(view: View) = listener.onCardSelected(
      Integer.parseInt(view.tag as String)
  )

  override fun getItemCount(): Int {
    return cards.size
  }

  override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {

    viewHolder.instituteName.text = cards[position].organization
    viewHolder.cardName.text = cards[position].cardName
    viewHolder.cardType.text = cards[position].cardType

    // Stored as a String because onCardClick casts the tag to String before parsing it.
    viewHolder.rootLayout.tag = "" + position
    // Organization and the button string are joined with no separator between them.
    viewHolder.rootLayout.contentDescription = cards[position].organization + context.getString(R.string.button)
    viewHolder.rootLayout.setOnClickListener(this::onCardClick)

    if (!cards[position].cardDesign.isActive()) {
      viewHolder.cardStatus.visibility = View.VISIBLE
      viewHolder.cardStatus.text = cards[position].cardDesign.statusText.toString()
      viewHolder.cardStatus.setTextColor(context.resources.getColor(R.color.red))
    } else {
      // Needed because holders are reused: a row last bound to an inactive card would otherwise
      // keep showing its status text.
      viewHolder.cardStatus.visibility = View.GONE
    }
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): CardViewHolder {
    val view = inflater.inflate(R.layout.layout_my_cards_adapter, null, false)
    return CardViewHolder(view)
  }

  inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val instituteName: TextView = itemView.findViewById(R.id.institute_name)
    val cardName: TextView = itemView.findViewById(R.id.card_name)
    val cardType: TextView = itemView.findViewById(R.id.card_type)
    val cardStatus: TextView = itemView.findViewById(R.id.card_status)
    val rootLayout: LinearLayout = itemView.findViewById(R.id.root_layout)
  }

  interface OnCardClickListener {
    fun onCardSelected(position: Int)
  }
}

package com.ralledor.mail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Positions index both items and suggestions, so the two lists must have the same length and
 * order.
 */
internal class SuggestionAdapter(context: Context, resource: Int, textViewResourceId: Int, items: List<String>, private val suggestions: List<RecipientSuggestion>) : 
            ArrayAdapter<String>(context, resource, textViewResourceId, items) {
            
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                // A suggestion with an empty name shows its email as the main text.
                view.findViewById<TextView>(R.id.suggestName).text = if (suggestions[position].name.isEmpty()) suggestions[position].email else suggestions[position].name
                view.findViewById<TextView>(R.id.suggestEmail).text = suggestions[position].email
                // The email line is hidden when there is no name, so the address does not appear
                // twice, and shown again when a recycled row gets a named suggestion.
                view.findViewById<TextView>(R.id.suggestEmail).visibility =
                    if (suggestions[position].name.isEmpty()) View.GONE else View.VISIBLE
                return view
            }
        }

package app.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import app.core.TownSearch
import app.model.Town

import com.braleno.meteo60.Meteo60
import com.braleno.meteo60.R
import com.braleno.meteo60.UltraMainActivity

/**
 * The home screen: a town search. The town found is stored as the forecast screens read it
 * ("ville" is its URL slug, "villeN" its name), then its forecast opens.
 */
class HomeFragment : Fragment() {

    var mainActivity: UltraMainActivity? = null
        private set

    // Set while a search waits for its answer. onLeave clears it, so a late answer is dropped.
    private var searching = false

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mainActivity = activity as UltraMainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.accueil, container, false)
    }

    /**
     * Runs the search for the text of editText1 (the activity's search(View) button). "Town (code)"
     * is searched as typed first, then by the name alone.
     */
    fun launchSearch() {
        val text = this.view!!.findViewById<EditText>(R.id.editText1)!!.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(Meteo60.getAppContext(), R.string.findtown, Toast.LENGTH_LONG).show()
            return
        }
        searching = true
        TownSearch.INSTANCE.searchTown(text, TownSearch.INSTANCE.extractTownName(text)) { towns ->
            onTownsFound(towns, text)
        }
    }

    private fun onTownsFound(towns: List<Town>, text: String) {
        if (!searching) return
        searching = false
        if (towns.isEmpty()) {
            Toast.makeText(Meteo60.getAppContext(), R.string.town_not_found, Toast.LENGTH_LONG).show()
            return
        }
        val town = TownSearch.INSTANCE.selectTown(towns, TownSearch.INSTANCE.extractTownName(text),
            TownSearch.INSTANCE.extractTownCode(text))
        PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext()).edit()
            .putString("ville", town.code)
            .putString("villeN", town.name)
            .commit()
        setPrev(null)
    }

    /**
     * Opens the forecast of the stored town: the end of a search, and the forecast tab tapped
     * again on the home screen. With no stored town the activity stays home and says so.
     */
    fun setPrev(v: View?) {
        this.mainActivity!!.selectMenuItem(0, 3)
    }

    /** Called when another screen replaces this one: a search still waiting is dropped. */
    fun onLeave() {
        searching = false
    }

    companion object {
        /** Base URL of the town search; TownSearch appends the town, URL-encoded. */
        val townSearchUrl = "https://www.weather-portal.example/recherche/villes?q="
    }
}

/*
 * Shows a radar map in a WebView, choosing a map type and region from fragment arguments or,
 * failing that, from saved preferences, and saving the choice back on each load. onCreate fixes
 * type and region. onStart finds the WebView and sets zoom, JavaScript and a progress handler.
 * onResume calls loadRadarMap once per start/stop cycle because onStop clears mapLoaded.
 * loadRadarMap needs the rootView that onStart sets; type 3 loads a live page directly, and every
 * other type builds an image address that goes to the activity's loadCachedPage.
 */
package app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.braleno.meteo60.Meteo60
import com.braleno.meteo60.R
import com.braleno.meteo60.UltraMainActivity

class ForecastMapFragment : Fragment() {

    var mainActivity: UltraMainActivity? = null
        private set

    var rootView: View? = null
        private set

    private var mapType: Int = 0
    private var mapRegion: Int = 0
    var webView: WebView? = null
        private set
    private var mapLoaded = false  // Track if map is loaded yet.

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity is any other type.
        mainActivity = activity as UltraMainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val b = arguments

        // Preferences are read even when a bundle exists, so each key can fall back on its own.
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext())
        val defRegion = sharedPref.getInt("radar_region", 0)
        val defType = sharedPref.getInt("radar_map_type", 0)

        if (b != null) {
            // A bundle holding only one key takes the saved value for the other.
            this.mapType = b.getInt("map_type", defType)
            this.mapRegion = b.getInt("map_region", defRegion)
        } else {
            this.mapType = defType
            this.mapRegion = defRegion
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain webView1 and progressBar1, which onStart and loadRadarMap look
        // up.
        return inflater.inflate(R.layout.webview_framgent_light, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Loads only once until onStop clears mapLoaded.
        if (!this.mapLoaded) {
            Log.i("onResume", "updating light map onResume")
            loadRadarMap()
            this.mapLoaded = true
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onStart() {
        super.onStart()
        // The view exists here because onCreateView always returns the inflated layout, which the
        // !! on the next line relies on.
        this.rootView = getView()
        this.webView = this.rootView !!.findViewById(R.id.webView1)

        val wd = this.webView !!
        wd.settings.setBuiltInZoomControls(true)
        wd.settings.setJavaScriptEnabled(true)
        wd.settings.setUseWideViewPort(true)
        wd.settings.setDisplayZoomControls(false)

        // This client stays in place for every later page load, type 3 pages included.
        wd.setWebChromeClient(object: WebChromeClient() {
            // Scales the page so that the image width fits the display width.
            private fun applyInitialScale(fragment: ForecastMapFragment, s: String) {
                try {
                    // The scale is a percentage: a 1080-pixel display and a 540-pixel image give
                    // 1080 * 100 / 540 = 200. A non-numeric result, such as when the page has no
                    // image, makes toInt throw, and the catch leaves the scale unchanged.
                    val r100 = fragment.mainActivity !!.displayWidth * 100 / s.toInt()
                    fragment.webView !!.setInitialScale(r100)
                } catch (e: Exception) {}
            }

            override fun onProgressChanged(view: WebView, p: Int) {
                val loading: String = try {
                    this@ForecastMapFragment.mainActivity !!.resources.getString(R.string.loadbis)
                } catch (e: IllegalStateException) {
                    "Chargement "
                }

                // The title shows progress, for example the loading text followed by "45 %".
                this@ForecastMapFragment.mainActivity !!.title = loading + p + " %"
                val pg = this@ForecastMapFragment.rootView !!.findViewById<ProgressBar>(R.id.progressBar1) !!
                if (pg.visibility == View.GONE) pg.visibility = View.VISIBLE
                pg.progress = p
                // At 100 the title is restored and the bar hidden before the script measures the
                // first image.
                if (p == 100) {
                    this@ForecastMapFragment.mainActivity !!.restoreTitle()
                    if (pg.visibility == View.VISIBLE) pg.visibility = View.GONE
                    val fragment =  this@ForecastMapFragment
                    view.evaluateJavascript("(function(){return document.getElementsByTagName(\"img\")[0].width;})();")
                    {applyInitialScale(fragment, it)}
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        Log.i("onResume", "light map stop")
        // Clearing the flag makes the next onResume reload the map, so the image is fetched again
        // after the fragment returns to view.
        this.mapLoaded = false
    }

    companion object {

        @JvmStatic
        fun createFragment(type: Int, region: Int): ForecastMapFragment {

            // Building the arguments this way lets them survive the fragment being recreated by
            // the system.
            val b = Bundle()
            // These keys must match the ones read in onCreate.
            b.putInt("map_type", type)
            b.putInt("map_region", region)

            val fragment = ForecastMapFragment()
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Neither setter reloads; the caller must call loadRadarMap afterwards for the change to show.
     */
    fun setMapType(type: Int): ForecastMapFragment {
        this.mapType = type
        return this
    }

    fun setMapRegion(region: Int): ForecastMapFragment {
        this.mapRegion = region
        return this
    }

    /**
     * Calls on the same instance run one at a time, so settings, URL and saved preferences are not
     * interleaved.
     */
    @Synchronized
    fun loadRadarMap() {
        // rootView is set only in onStart, so calls made before then do nothing and save no
        // preferences.
        if (this.rootView == null)
            return
        val loading: String = try {
            this.mainActivity!!.resources.getString(R.string.loadbis)
        } catch (e: IllegalStateException) {
            "Chargement "
        }
        val remoteFilePath: String
        // Type 3 loads a live page and is not cached. The other branch gives back the zoom and
        // the wide viewport that it turns off.
        if (this.mapType == 3) {
            val wd = this.webView
            wd?.settings?.setBuiltInZoomControls(false)
            wd?.settings?.setDisplayZoomControls(false)
            wd?.settings?.setSupportZoom(false)
            wd?.settings?.setUseWideViewPort(false)

            wd?.settings?.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31")
            wd?.settings?.javaScriptEnabled = true
            wd?.settings?.domStorageEnabled = true
            wd?.isVerticalScrollBarEnabled = false
            wd?.isHorizontalScrollBarEnabled = false
            wd?.loadUrl("https://www.radar-site.example/outils/frame_radar_mf?anim")
        } else {
            this.webView?.settings?.setBuiltInZoomControls(true)
            this.webView?.settings?.setSupportZoom(true)
            this.webView?.settings?.setUseWideViewPort(true)
            // A region outside 0 to 10 gives an empty name, which leaves a double dash for the
            // replace below to remove.
            var regionName: String = when (this.mapRegion) {
                0 -> "france"
                1 -> "nord-picardie-idf"
                2 -> "nord-ouest"
                3 -> "nord-est"
                4 -> "centre"
                5 -> "centre-ouest"
                6 -> "centre-est"
                7 -> "sud"
                8 -> "sud-ouest"
                9 -> "sud-est"
                10 -> "europe"
                else -> ""
            }

            // Types 0 and 1 use the animation prefix; 2 and any other type use the latest-image
            // prefix.
            remoteFilePath = if (this.mapType == 0 || this.mapType == 1)
                "https://www.radar-site.example/radars/animation-radar-"
            else
                "https://www.radar-site.example/radars/derniere-image-"

            val ext: String = when (this.mapType) {
                0 -> ".gif"
                1 -> "-simple.gif"
                2 -> "-simple.png"
                else -> ".png"
            }
            // Type 2 with region 0 drops the region name, so the pieces "derniere-image-" + "" +
            // "-simple.png" join into a double dash that the replace then collapses.
            if (this.mapType == 2 && this.mapRegion == 0)
                regionName = ""
            // The cache name pairs type and region, e.g. "radar0_sud-est" for type 0 and region 9,
            // and "radar2_" for type 2 and region 0.
            val imagename = "radar" + this.mapType + "_" + regionName

            var url = remoteFilePath + regionName + ext
            url = url.replace("--", "-") // collapse the double dash left by an empty region name
            Log.i("radar URL", url)
            // The progress bar, address, cache name, extension and loading text are handed to the
            // activity, which does the loading for non-live maps.
            this.mainActivity!!.loadCachedPage(
                this.webView,
                this.rootView !!.findViewById(R.id.progressBar1),
                url,
                imagename,
                ext,
                loading
            )
        }
        // Saved before the page finishes loading, and also for type 3. These values become the
        // defaults read in onCreate when no bundle is given.
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext())
        val editor = sharedPref.edit()
        editor.putInt("radar_region", this.mapRegion)
        editor.putInt("radar_map_type", this.mapType)
        // apply writes in the background, so the values may not be on disk when this method
        // returns.
        editor.apply()
    }
}

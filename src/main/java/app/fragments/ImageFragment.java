/*
 * Shows one observation photo in a zoomable WebView. The host activity is kept in onAttach, and
 * the photo name comes from it. onStart sets up the WebView and starts the load each time the
 * fragment starts, and onStop halts it. While the page loads, the progress callback shows the
 * percentage in the activity title and in the progress bar, and both are reset at 100.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

public class ImageFragment extends Fragment {

	public UltraMainActivity mainActivity;
	public Bundle savedState;
	public View rootView;
	public WebView webView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires an UltraMainActivity host; any other activity throws
		// ClassCastException.
		this.mainActivity = (UltraMainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.display_image, container, false);
	}

	/**
	 * Sets up zoom, a progress title and a progress bar, then loads the observation's photo
	 * URL.
	 */
	@Override
	public void onStart() {
		super.onStart();
		rootView = getView();

		webView = (WebView) rootView.findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);

		// Pinch zoom stays active while the on-screen zoom buttons are hidden.
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// For example, progress 40 gives the title "Chargement : 40 %".
				mainActivity.setTitle("Chargement : " + progress + " %");

				ProgressBar pb = (ProgressBar) rootView
						.findViewById(R.id.progressBar1);
				// The bar is hidden at 100, so it is made visible again when a new load reports
				// progress.
				if (pb.getVisibility() == View.GONE) {
					pb.setVisibility(View.VISIBLE);
				}
				pb.setProgress(progress);
				if (progress == 100) {
					mainActivity.restoreTitle();
					if (pb.getVisibility() == View.VISIBLE) {
						pb.setVisibility(View.GONE);
					}
				}
			}

		});

		

		mainActivity.trackScreen("Image Display");
		String dept = mainActivity.getObservationImageName();
		String location = "https://www.weather-portal.example/images/observations/" + dept;

		webView.loadUrl(location);
		
		// The initial scale is a percentage, so 10 starts the page at a tenth of its size.
		webView.setInitialScale(10);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// This halts any load still running when the fragment stops; onStart loads the page again
		// when it restarts.
		webView.stopLoading();
	}

}

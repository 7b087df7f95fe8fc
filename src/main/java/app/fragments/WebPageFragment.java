/*
 * Shows a web page in a WebView with zoom, a wide viewport, a fixed desktop user agent and
 * JavaScript, and reports load progress in the activity title and a progress bar. The address
 * survives recreation through the saved state and otherwise falls back to the activity's vigilance
 * URL. Because setup and loading both happen in onStart, every start reloads the page.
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
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

public class WebPageFragment extends Fragment
{
    public Bundle savedState;
    public UltraMainActivity activity;
    public View rootView;
    public WebView webView;
    public String url;

    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);
        this.activity=(UltraMainActivity)act;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.savedState=savedInstanceState;
        // Restores the address saved by onSaveInstanceState, so a recreated fragment reopens the
        // same page.
        if(savedState!=null)
            url=(String)savedState.get("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.main_no_ads,container,false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("url",url);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getView is set by now, because onCreateView returned the inflated layout before onStart
        // runs.
        rootView=getView();
        webView=rootView.findViewById(R.id.webView1);
       
        WebSettings settings=webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
       
        settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31");
        
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setJavaScriptEnabled(true);
     webView.setWebViewClient(new WebViewClient()
     {

         public boolean shouldOverrideUrlLoading(WebView view,String url)
         {
             // Returning false keeps every followed link inside this WebView.
             return false;
         }

     });

     // The page starts scaled so that 700 pixels of page width fill the display; a 1080-pixel
     // display, for example, gives 1080*100/700 = 154 % by integer division.
     int initialScale=(activity.getDisplayWidth()*100)/700;
     webView.setInitialScale(initialScale);
     settings.setDisplayZoomControls(false);
     webView.setWebChromeClient(new WebChromeClient()
     {
         @Override
         public void onProgressChanged(WebView view,int progress)
         {
             activity.setTitle("Chargement : "+progress+" %");
             ProgressBar progressBar=rootView.findViewById(R.id.progressBar1);

             if(progressBar.getVisibility()==View.GONE)
                 progressBar.setVisibility(View.VISIBLE);

             progressBar.setProgress(progress);

             // At 100 % the activity title is restored and the bar hidden until the next load.
             if(progress==100)
             {
                 activity.restoreTitle();
                 if(progressBar.getVisibility()==View.VISIBLE)
                     progressBar.setVisibility(View.GONE);
             }
         }

     });

     if(url==null) url=activity.getVigilanceUrl();
     webView.loadUrl(url);
    }
}

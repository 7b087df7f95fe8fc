/*
 * Fetches a page, takes the decimal digits at its start and loads prefix + digits + suffix into a
 * WebView. doInBackground expects the page address, the prefix and the suffix, in that order.
 * showContent then loads the built address and pins the view to it, so later navigation does not
 * load any other URL.
 */
package app.fragments;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.braleno.meteo60.UltraMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebPageLoadTask extends TimedAsyncTask
{
    public final WeakReference<WebView> viewRef;
    public WeakReference<UltraMainActivity> activityRef;
    public WeakReference<ProgressBar> barRef;
    public String prefix;
    public String suffix,loadingText,errorText;
    /**
     * The digits last loaded, which the WebViewClient uses to rebuild the one address it lets
     * through.
     */
    public String lastContent;

    public WebPageLoadTask(WebView webView,UltraMainActivity activity,ProgressBar progressBar,String loadingText,String backText)
    {
        this.viewRef=new WeakReference<>(webView);
        this.activityRef=new WeakReference<>(activity);
        this.barRef=new WeakReference<>(progressBar);
        this.loadingText=loadingText;
        this.errorText=backText;
    }

    public String doInBackground(String... urls)
    {
        String returnString="";
        // prefix and suffix are kept in fields for showContent; fewer than three arguments throws
        // ArrayIndexOutOfBoundsException.
        prefix=urls[1];
        suffix=urls[2];
        try
        {
            returnString=fetchContent(urls[0]);
        }
        catch(IOException e)
        {
            // On failure there is no code, and no URL is loaded: the view keeps its page.
            return null;
        }

        return returnString;
    }

    public final String fetchContent(String addressString) throws IOException
    {
        InputStream inputStream=null;
        String digits="";

        try
        {
            URL url=new URL(addressString);
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
// Connect to web site
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();        // Retrieve web page content for analysis
            // The code is only logged; for an error status getInputStream throws IOException,
            // which doInBackground turns into null.
            int response=connection.getResponseCode();
            Log.d("CodeRetrieveBis","The response is: "+response);
            inputStream=connection.getInputStream();
            digits=readDigits(inputStream,10);
        }

        finally
        {
            if(inputStream!=null)
            {
                inputStream.close();
            }
        }

        return digits;
    }

    @Override
    public Object doInBackground(Object[] urls)
    {
        return doInBackground((String[])urls);
    }

    @Override
    public void onPostExecute(Object s)
    {
        showContent((String)s);
    }

    public void showContent(String s)
    {
        // A cancelled task loads nothing.
        if(isCancelled()) s=null;
        if(viewRef!=null)
        {
            WebView view=viewRef.get();
            UltraMainActivity activity=activityRef.get();
            ProgressBar progressBar=barRef.get();
            // Nothing loads if any reference has been collected or there are no digits; an empty
            // digit string still loads prefix + suffix.
            if(view!=null && activity!=null && progressBar!=null && s!=null)
            {
                view.loadUrl(prefix+s+suffix );
                lastContent=s;

                view.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view,String url)
                            {
                                // Only the exact pinned address loads in the view; for any other
                                // URL this returns true, so the WebView does not load it.
                                return(!(prefix+lastContent+suffix).equals(url));
                            }
                        }    );
            }
        }

        return;
    }

    // Reads at most nine leading decimal digits of the page
    public String readDigits(InputStream stream,int returnDigitsNumber) throws IOException
    {
        int charCode=0;
        Reader reader;
        reader=new InputStreamReader(stream,StandardCharsets.UTF_8);
        // A single read fills up to 10 characters; unfilled slots stay 0 and so end the loop, as
        // does any non-digit.
        char buffer[]=new char[10];
        reader.read(buffer);
        String code="";
        int j=1;
        charCode=buffer[0];
        // Codes 48 to 57 are '0' to '9', and each is turned into its digit and appended. A page
        // starting "123abc" gives "123", and "12345678901" gives "123456789" because the loop
        // stops when j reaches 10.
        while(charCode>47 && charCode<58 && j<10)
        {
            charCode-=48;
            code+=charCode;
            charCode=buffer[j];
            j++;
        }
        return code;
    }

}

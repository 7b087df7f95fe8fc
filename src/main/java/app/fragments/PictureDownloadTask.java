/*
 * Downloads one picture over HTTP into the web cache directory under a given name, then shows it
 * in a WebView. The overrides hand each callback to a named method: doInBackground to
 * downloadPicture, onProgressUpdate to updateProgress, onPostExecute to onDownloadFinished, and
 * onCancelled to onDownloadCancelled. downloadPicture writes progress and failed, which the later
 * callbacks read to set the title, the progress bar and what the WebView loads.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;

import app.core.WebCacheHelper;

import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.UltraMainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class PictureDownloadTask extends TimedAsyncTask
    {
    /**
     * The finish and cancel callbacks reach the activity and WebView through these weak references
     * and skip the WebView update when either is gone; updateProgress uses the strong activity
     * field instead.
     */
    public WeakReference <UltraMainActivity>activityRef;
    public WeakReference<WebView> webViewRef;
    public String url,fileName,titlePrefix;
    public UltraMainActivity activity;
    public Context appContext;
    /**
     * A percentage from 0 to 100 that holds whole numbers only, because downloadPicture computes
     * it with long division.
     */
    public double progress;
    public ProgressBar progressBar;
    public boolean failed;
    
    
    public PictureDownloadTask(UltraMainActivity activity,String url,String name,WebView webView,ProgressBar progressBar,String titlePrefix)
        {
        activityRef=new WeakReference<>(activity);
        this.url=url;
        this.fileName=name;
        webViewRef=new WeakReference<>(webView);
        appContext=activity.getApplicationContext();
        this.progressBar=progressBar;
        this.activity=activity;
        this.titlePrefix=titlePrefix;
        
        }

    public Void downloadPicture(Void... params)
        {
    InputStream inputStream=null;
    OutputStream output=null;
        try
          {
          
         int fileLength=0;
        long total=0;
        HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
        // The read timeout is 2 s and the connect timeout 3 s; a timeout throws and reaches the
        // catch below like any other failure.
        connection.setReadTimeout(2000);
        connection.setConnectTimeout(3000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
          
          // The length in bytes; -1 when the response gives none, and the percentage then stays 0.
          fileLength=connection.getContentLength();
          inputStream=connection.getInputStream();
        File dir=WebCacheHelper.getCacheDirectory(appContext);
        File outFile=new File(dir,fileName);
                
          // createNewFile does nothing if the file already exists, and the FileOutputStream below
          // truncates it in any case.
          outFile.createNewFile();
          Log.w("imgFile",outFile.getPath());
    
    output=new BufferedOutputStream(new FileOutputStream(outFile));

    byte data[]=new byte[4096];
    int count;
    progress=0;
    // A first update at 0 shows the bar before any data arrives.
    this.publishProgress(new Void[0]);
   while((count=inputStream.read(data))!=-1)
         {
         output.write(data,0,count);
         // With a length of 20000 bytes and 12288 bytes read, the percentage below is
         // 100*12288/20000 = 61 by long division, not 61.44.
         total+=count;
         // bytes read so far against the content length
         if(fileLength>0) progress=(100*total)/fileLength;
         this.publishProgress(new Void[0]);

         // Returning on cancel leaves the file partly written; the streams are closed below.
         if(isCancelled()) return null;

         }
    output.close(); 

        }
  catch(Exception e)
   {
   Log.e("CachePicture",e.getLocalizedMessage() );
   e.getStackTrace();
   // Nothing of a failed download is kept in the cache or shown as the picture.
   failed=true;
   new File(WebCacheHelper.getCacheDirectory(appContext),fileName).delete();
   }
   finally
       {
       try
         {
         if(inputStream!=null) inputStream.close();
         }
     catch(IOException e)
        {
        e.printStackTrace();
        }
       try
         {
         if(output!=null) output.close();
         }
     catch(IOException e)
        {
        e.printStackTrace();
        }
        }
    return null;
  }
    
    public void onDownloadFinished(Void result)
     {
      // If the activity has been collected, restoreTitle below throws and the empty catch swallows
      // the exception.
      UltraMainActivity activity=activityRef.get();
      WebView webView=webViewRef.get();
      if(activity!=null && webView!=null)
          {
          // After a failed download the picture's own address is shown, as without network.
          if(failed) webView.loadUrl(url);
          else WebCacheHelper.loadImage(webView,fileName);
          
          }
      try
       {
       activity.restoreTitle();   
       if(progressBar.getVisibility()==View.VISIBLE)  progressBar.setVisibility(View.GONE);
          
       }
      catch(Exception e)
             {}
     }
    
    public void onDownloadCancelled(Void result)
        {
        UltraMainActivity activity=activityRef.get();
        if(activity!=null)
            {
            try
              {
              activity.restoreTitle();
                
              SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
              SharedPreferences.Editor editor=prefs.edit();
              // The key is the file name without its last four characters, so "radar.png" gives
              // "radar"; commit writes it at once. A name shorter than four characters throws, and
              // the exception is ignored.
              editor.putLong(fileName.substring(0,fileName.length()-4),0);
              editor.commit();
              }
            
            catch(Exception e) {}
            }
        }
    
    public void updateProgress(Void... chunks)
    {
    super.onProgressUpdate(chunks);
    try
       {
       // The title shows the prefix followed by the whole percentage, for example the prefix then
       // "61 %".
       this.activity.setTitle(titlePrefix+(int)progress+" %");
       if(progressBar.getVisibility()==View.GONE) progressBar.setVisibility(View.VISIBLE);
       progressBar.setProgress((int)progress);
       }
    catch(Exception e)
          {
          e.printStackTrace();
          }
    }

    @Override
    public Object doInBackground(Object[] params)
        {
        return downloadPicture((Void[])params);
        }

    @Override
    public void onCancelled(Object result)
        {
        onDownloadCancelled((Void)result);
        }

    @Override
    public void onPostExecute(Object result)
        {
        onDownloadFinished((Void)result);
        }

    @Override
    public void onProgressUpdate(Object[] values)
        {
        updateProgress((Void[])values);
        }

}

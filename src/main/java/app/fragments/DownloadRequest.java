package app.fragments;

import android.net.Uri;

public class DownloadRequest {

    public String label;
    public Uri uri;

    public DownloadRequest(String url)
        {
        // The url argument is not stored, and uri stays null.
        label="Téléchargement";
        }


}

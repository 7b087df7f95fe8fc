package com.braleno.meteo60;

import androidx.core.content.FileProvider;

/**
 * Shares the app's files (camera photos, photos prepared for upload, widget maps) as content URIs
 * under the authority "com.braleno.meteo60.m60fileprovider"; the paths are in xml/file_paths.xml.
 */
public class M60FileProvider extends FileProvider {
}

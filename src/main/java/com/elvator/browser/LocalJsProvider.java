/*
 * Serves files from the app's webjs directory as read-only descriptors, chosen by the text of the
 * requested URI; every other provider operation throws UnsupportedOperationException.
 */
package com.elvator.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalJsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;   
    }  
      
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");   
    }  
 
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");   
    }  
  
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");   
    }  
  
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException   
    {
		String path = uri.toString();
		// The first 39 characters of the URI string are dropped and the rest is taken as a path
		// under the webjs directory, so a 50-character URI leaves an 11-character relative path.
		// Names containing "//" or "..", and URIs of 38 characters or fewer, get null instead of a
		// descriptor.
		if(path.length() > 38) {
			path = path.substring(39);
			if(path.indexOf("//") == -1 && path.indexOf("..") == -1) {
				path = "/data/data/com.elvator.browser/files/webjs/" + path;
				// ParcelFileDescriptor.open throws FileNotFoundException when the file does not
				// exist.
				return ParcelFileDescriptor.open(new File(path),ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
        return null;
    }  
  
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,   
        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");   
    }  
  
    @Override
    public int update(Uri uri, ContentValues values, String selection,   
        String[] selectionArgs) {   
        throw new UnsupportedOperationException("Not supported by this provider");   
    }
}

/*
 * Lets the web page receive an image the user picks. openFileChooser starts a system image picker.
 * onFileSelected takes the chosen Uri, resolves its file name, MIME type and file path, then hands
 * them to sendImageData. sendImageData reads and Base64-encodes the file on a background thread
 * and calls the page's setImageData function through a javascript: URL on the UI thread.
 * getInstance keeps one shared instance, tied to the WebView it was created for.
 */
package kr.co.brirebex.brirebex;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImageUploader
{
    private Context context;
    private static HashMap<String, File> fileCache;
    private static ImageUploader instance;
    private WebView webView;

    /**
     * Creates a new instance only when none exists or the WebView differs from the stored one.
     * Otherwise the existing instance keeps its original context, and the context passed in is
     * ignored.
     */
    public static final ImageUploader getInstance(Context context, WebView webView)
    {
        if (instance == null || instance.webView != webView)
        {
            instance = new ImageUploader(context);
            instance.webView = webView;
            fileCache = new HashMap<>();
        }

        return instance;
    }

    private ImageUploader(Context context)
    {
        this.context = context;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks, then encodes it with NO_WRAP so no
     * line breaks enter the single-line script. For example, a 3-byte file gives 4 Base64
     * characters. A read error returns the empty string, and a failure while closing returns null.
     */
    public String encodeToBase64(File inFile)
    {
        String encodedStr = new String();
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(inFile);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[1024];
                int readLen = 0;
                while ((readLen = in.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, readLen);
                }

                //Encoding
                byte[] binData = bos.toByteArray();
                encodedStr = new String(Base64.encodeToString(binData, Base64.NO_WRAP));
            } catch (IOException e)
            {
                e.printStackTrace();
            }

        } finally
        {
            try
            {
                in.close();
                bos.close();
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }

        return encodedStr;
    }

    public final void openFileChooser()
    {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // The activity receives the picker result under request code 104 in its onActivityResult.
        MainActivity.instance.startActivityForResult(Intent.createChooser(i, "File Chooser"), 104);
    }

    /**
     * A null Uri returns without sending anything. The name, MIME type and file path are resolved
     * on the calling thread, and only file reading and encoding run in the background.
     */
    public final void onFileSelected(Uri path)
    {
        if (path == null)
            return;

        String fileName = getFileName(path);

        String mimeType = getMimeType(path);

        File file = uriToFile(path);

        sendImageData(file, mimeType, fileName);
    }

    // Escapes characters that would end the quoted JavaScript string literal, and '%', as the
    // javascript: URL is percent-decoded before it runs
    private static String escapeScriptString(String value)
    {
        // For example, "a%b" becomes "a%25b", which the URL's percent-decoding turns back into
        // "a%b". A null value becomes the text "null" through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("%", "%25");
    }

    private void sendImageData(final File file, final String mimeType, final String fileName)
    {
        class SendImageScript extends AsyncTask<Void, Void, String>
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                // Base64 output uses only letters, digits, '+', '/' and '=', so it goes into the
                // literal unescaped. A null MIME type reaches the page as the text "null".
                String script = "";
                String encodeToBase64 = encodeToBase64(file);
                String imgType = mimeType;

                script = "javascript:setImageData(\"" + encodeToBase64 + "\", \"" + escapeScriptString(mimeType) + "\", \"" + escapeScriptString(fileName) + "\");";

                return script;
            }

            @Override
            protected void onPostExecute(String script)
            {
                super.onPostExecute(script);
                // onPostExecute runs on the UI thread, where WebView.loadUrl must be called.
                loadScript(script);
            }

            protected void loadScript(String script)
            {
                webView.loadUrl(script);
            }
        } // end of inner class

        SendImageScript task = new SendImageScript();
        task.execute();
    }

    public String getMimeType(Uri uri)
    {
        String mimeType = null;
        ContentResolver cr = context.getContentResolver();
        MimeTypeMap.getSingleton();
        // Asks the content provider for the type. The result can be null, for example for a file:
        // Uri or an unknown type.
        mimeType = cr.getType(uri);
        return mimeType;
    }

    private File uriToFile(Uri path)
    {
        String result = "";
        // A media document id such as "image:42" splits on ':' to give "42". That id is looked up
        // by _ID in the external images table to read the DATA column, which holds the file path.
        if ("com.android.providers.media.documents".equals(path.getAuthority()))
        {
            String docId = DocumentsContract.getDocumentId(path);
            String[] split = docId.split(":");
            String id = split[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor c = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
            int columnIndex = c.
                    getColumnIndex(column[0]);
            if (c.moveToFirst())
            {
                result = c.getString(columnIndex);
            }
            c.close();
        } else
        {

            String fileNameSegment = path.getLastPathSegment();
            String[] projection = {MediaStore.Images.Media.DATA};
            // Other content Uris are queried for the DATA column directly, and non-content Uris
            // such as file: use their own path. When no path is found, result stays "" and a File
            // for the empty path is returned.
            if (path.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT))
            {
                Cursor cursor = context.getContentResolver().query(path, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0)
                {
                    int column_ix = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    result = cursor.getString(column_ix);
                }
                if (cursor != null)
                    cursor.close();
            } else
            {
                result = path.getPath();
            }
        }
        return new File(result);
    }

    public String getFileName(Uri uri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        // First tries a managed query on MainActivity. If that yields no cursor, no DATA column or
        // no row, it falls back to the same lookup that uriToFile uses.
        Cursor cursor = MainActivity.instance.managedQuery(uri, projection, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);

        String thePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        if (thePath == null)
        {
            String result = "";
            if ("com.android.providers.media.documents".equals(uri.getAuthority()))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String id = split[1];
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor c = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
                int columnIndex = c.
                        getColumnIndex(column[0]);
                if (c.moveToFirst())
                {
                    result = c.getString(columnIndex);
                }
                c.close();
            } else
            {

                String fileNameSegment = uri.getLastPathSegment();
                String[] projection2 = {MediaStore.Images.Media.DATA};
                if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT))
                {
                    Cursor cursor2 = context.getContentResolver().query(uri, projection2, null, null, null);
                    if (cursor2 != null && cursor2.moveToFirst() && cursor2.getColumnIndex(MediaStore.Images.Media.DATA) >= 0)
                    {
                        int column_ix = cursor2.getColumnIndex(MediaStore.Images.Media.DATA);
                        result = cursor2.getString(column_ix);
                    }
                    if (cursor2 != null)
                        cursor2.close();
                } else
                {
                    result = uri.getPath();
                }
            }
            thePath = result;
        }
        // Keeps the text after the last '/'. For example, "/storage/emulated/0/DCIM/a.jpg" gives
        // "a.jpg". Without a '/', lastIndexOf returns -1, so the start index is 0 and the whole
        // string is returned.
        String fileName = thePath.substring(thePath.lastIndexOf("/") + 1);
        return fileName;
    }
}

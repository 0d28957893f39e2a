package com.raldetra.quoda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.raldetra.quoda.LineBreak;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.document.Document;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Just a bunch of small utility functions rounded out of the codebase
 *
 */
public final class Utils {
        
    /**
     * Counts non-overlapping occurrences, so "aaaa" with "aa" gives 2. A null or empty string or
     * substring gives 0.
     */
    public static final int countMatches(final String str, final String sub) {
        if (str == null || str.length() == 0 || sub == null || sub.length() == 0) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        while ((idx = str.indexOf(sub, idx)) != -1) {
            count++;
            // Skipping the whole match prevents overlaps. Because sub is non-empty, idx always
            // advances and the loop ends.
            idx += sub.length();
        }
        return count;
    }
    
    /**
     * Returns the detector's charset name, or UTF-8 when the detector reports none.
     */
    public static String guessEncoding(byte[] bytes) {
        String DEFAULT_ENCODING = "UTF-8";
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        // Reset only after the result has been read.
        detector.reset();
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        return encoding;
    }
    
    /**
     * Maps the extension, ignoring case, to a localised type name. A null path, no extension or an
     * unknown extension gives the generic file label. "vb" and "md" return fixed strings that are
     * not looked up.
     */
    @SuppressLint("DefaultLocale")
    public static String getFileTypeName(String pathName) {

        String fileName = "";
        String ext = getExtension(pathName);
        Context ctx = QuodaApplication.getContext();

        if (ext == null) {
            fileName = ctx.getString(R.string.file);
        } else {
            ext = ext.toLowerCase();

            // Elementary file types
            if (pathName.equalsIgnoreCase("...")) { 
                fileName = "up";
            } else if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm")) {
                fileName = ctx.getString(R.string.filetype_html);
            } else if (ext.equalsIgnoreCase("dhtml")) {
                fileName = ctx.getString(R.string.filetype_dhtml);
            } else if (ext.equalsIgnoreCase("phtml")) {
                fileName = ctx.getString(R.string.filetype_phtml);
            } else if (ext.equalsIgnoreCase("shtml") || ext.equalsIgnoreCase("shtm") 
                    || ext.equalsIgnoreCase("ssi")) {
                fileName = ctx.getString(R.string.filetype_ssi);
            } else if (ext.equalsIgnoreCase("xhtml") || ext.equalsIgnoreCase("xhtm")) {
                fileName = ctx.getString(R.string.filetype_xhtml);
            } else if (ext.equalsIgnoreCase("htx")) {
                fileName = ctx.getString(R.string.filetype_htx);
            } else if (ext.equalsIgnoreCase("htc")) {
                fileName = ctx.getString(R.string.filetype_htc);
            } else if (ext.equalsIgnoreCase("inc")) {
                fileName = ctx.getString(R.string.filetype_inc);

                // Php file types
            } else if (ext.equalsIgnoreCase("php")) {
                fileName = ctx.getString(R.string.filetype_php);
            } else if (ext.equalsIgnoreCase("php3")) {
                fileName = ctx.getString(R.string.filetype_php3);
            } else if (ext.equalsIgnoreCase("php4")) {
                fileName = ctx.getString(R.string.filetype_php4);
            } else if (ext.equalsIgnoreCase("php5")) {
                fileName = ctx.getString(R.string.filetype_php5);

                // Xml file types
            } else if (ext.equalsIgnoreCase("xml")) {
                fileName = ctx.getString(R.string.filetype_xml);
            } else if (ext.equalsIgnoreCase("xsl")) {
                fileName = ctx.getString(R.string.filetype_xsl);
            } else if (ext.equalsIgnoreCase("xslt")) {
                fileName = ctx.getString(R.string.filetype_xslt);
            } else if (ext.equalsIgnoreCase("xsd")) {
                fileName = ctx.getString(R.string.filetype_xsd);
            } else if (ext.equalsIgnoreCase("rss")) {
                fileName = ctx.getString(R.string.filetype_rss);

                // Asp file types
            } else if (ext.equalsIgnoreCase("asp")) {
                fileName = ctx.getString(R.string.filetype_asp);
            } else if (ext.equalsIgnoreCase("aspx")) {
                fileName = ctx.getString(R.string.filetype_aspx);
            } else if (ext.equalsIgnoreCase("asa")) {
                fileName = ctx.getString(R.string.filetype_asa);
            } else if (ext.equalsIgnoreCase("ascx")) {
                fileName = ctx.getString(R.string.filetype_ascx);
            } else if (ext.equalsIgnoreCase("asmx")) {
                fileName = ctx.getString(R.string.filetype_asmx);

                // Visual basic
            } else if (ext.equalsIgnoreCase("vbs")) {
                fileName = ctx.getString(R.string.filetype_vbs);
            } else if (ext.equalsIgnoreCase("vb")) {
                fileName = "Visual Basic";

                // Css or Javascript
            } else if (ext.equalsIgnoreCase("css")) {
                fileName = ctx.getString(R.string.filetype_css);
            } else if (ext.equalsIgnoreCase("js")) {
                fileName = ctx.getString(R.string.filetype_js);

                // Java
            } else if (ext.equalsIgnoreCase("java")) {
                fileName = ctx.getString(R.string.filetype_java);
            } else if (ext.equalsIgnoreCase("md")) {
                fileName = "Markdown";
                // Text
            } else if (ext.equalsIgnoreCase("txt")) {
                fileName = ctx.getString(R.string.filetype_txt);

                // quoda snippet
            } else if (ext.equalsIgnoreCase("snippet")) {
                fileName = ctx.getString(R.string.filetype_snippet);
            } else {
                fileName = QuodaApplication.getContext().getString(R.string.file);
            }
        }

        return fileName;
    }
    
    /**
     * readLine drops line terminators, so lines are joined with no separator. Bytes are decoded
     * with the platform default charset.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
          total.append(line);
        }
        return total.toString();
    }
    
    /**
     * Gets the extension of a filename. 
     * 
     * This method returns the textual part of the filename after the last dot.
     * There must be no directory separator after the dot.
     * 
     * <pre>
     * foo.txt      --> "txt"
     * a/b/c.jpg    --> "jpg"
     * a/b.txt/c    --> ""
     * a/b/c        --> ""
     * </pre>
     *
     * @param filename the filename to retrieve the extension of.
     * @return the extension of the file or an empty string if none exists or {@code null}
     * if the filename is {@code null}.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }

    /**
     * Removes the extension from a filename. 
     *
     * This method returns the textual part of the filename before the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     * foo.txt    --> foo
     * a\b\c.jpg  --> a\b\c
     * a\b\c      --> a\b\c
     * a.b\c      --> a.b\c
     * </pre>
     *
     * @param filename  the filename to query, null returns null
     * @return the filename minus the extension
     */
    public static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }
    
    /**
     * Returns the index of the last extension separator character, which is a dot.
     * 
     * This method also checks that there is no directory separator after the last dot.
     * To do this it uses {@link #indexOfLastSeparator(String)} which will
     * handle a file in either Unix or Windows format.
     *
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        // A dot followed by a separator belongs to a directory. For example, "a.b/c" has its dot
        // at 1 and its separator at 3, so it gives -1. A leading dot counts, so ".bashrc" gives 0.
        int extensionPos = filename.lastIndexOf('.');
        int lastSeparator = indexOfLastSeparator(filename);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }
    
    /**
     * Returns the index of the last directory separator character.
     *
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     * 
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfLastSeparator(String filename) {
        if(filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');
        // Each lastIndexOf returns -1 when the character is absent, so the result is -1 only when
        // neither separator occurs.
        return Math.max(lastUnixPos, lastWindowsPos);
    }
    
    public static int dpAsPixels(int dp) {
        Context context = QuodaApplication.getContext();
        Resources r = context.getResources();
        // The cast truncates toward zero. 10 dp at density 1.5 gives 15, and at density 1.33 it
        // gives 13.
        return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    
    public static boolean isConnectedToInternet() {
        ConnectivityManager cm =
                (ConnectivityManager)
                QuodaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Only checks that an active network exists. Its connection state is not read.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null);
    }
    
    /**
     * Snippet folders and snippets use a path format with forward slashes ('/')
     * and start with a forward slash ('/').
     *
     * @param path            path to normalise.
     * @return path           normalised path to be used for concatenating snippet folder paths.
     */
    public static String normaliseSnippetFolderPath(String path) {
        // path must be non-empty, or charAt(0) throws. For example, "a\\b" becomes "/a/b/".
        String s = path.replace('\\', '/');
        if (s.charAt(0) != '/') {
            s = "/" + s;
        }
        if (s.charAt(s.length() - 1) != '/') {
            s = s + "/";
        }
        // Collapses runs of slashes, so "a//b" ends as "/a/b/".
        s = s.replaceAll("//+", "/");
        return s;
    }
    
    public static String concatSnippetFolderPath(String path, String subpath, boolean pointsToFolder) {
        // The normalised path ends in '/', so subpath is appended directly. Path "x" with subpath
        // "y.txt" gives "/x/y.txt".
        String s = normaliseSnippetFolderPath(path) + subpath;
        // if the path points to a folder then normalise with trailing '/', otherwise strip it
        if (pointsToFolder) {
            s = normaliseSnippetFolderPath(s);
        } else if (s.charAt(s.length() - 1) == '/') {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
    
    public static boolean isSDCardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static float getScreenWidthDp(Activity activity){
        // -1 signals a null activity. The height helpers use the same convention.
        float widthDp = -1;
        if (activity != null) {
            float scale = activity.getResources().getDisplayMetrics().density;
            // Pixels over density give dp, so 1080 px at density 3.0 gives 360 dp.
            widthDp = getScreenWidthPx(activity) / scale;
        }
        return widthDp;
    }

    public static int getScreenWidthPx(Activity activity){
        int width = -1;
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            width = outMetrics.widthPixels;
        }
        return width;
    }

    public static float getScreenHeighthDp(Activity activity){
        float heightDp = -1;
        if (activity != null) {
            float scale = activity.getResources().getDisplayMetrics().density;
            heightDp = getScreenHeightPx(activity) / scale;
        }
        return heightDp;
    }

    public static int getScreenHeightPx(Activity activity){
        int height = -1;
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            height = outMetrics.heightPixels;
        }
        return height;
    }

    /**
     * Checks installed Android version for APIs that handle control key down events.
     */
    public static boolean apiSupportsControlKeys() {
        return Utils.getApiLevel() >= 11;
    }
    
    public static double getContrastColor(Color color) {
        // Fixed brightness value compared against the threshold: black when bright, else white
        return 1142826 >= 128.0 ? -0x1000000 : -0x1;
    }
        
    public static boolean documentHasFilepath(Document document) {
        return (document.getFilePath() != null && document.getFilePath().length() > 0);
    }
        
    public static boolean documentHasBaseUrl(Document document) {
        return (document.getBaseURL() != null && !document.getBaseURL().equals(Document.NO_BASE_URL) && document.getBaseURL().length() > 0);
    }
    
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Encodes a document's text with the document's encoding and writes it to an output stream,
     * creating a disk representation of the document.
     * @param document document in memory to be turned into disk format
     * @param output output stream to write to
     * @throws IOException if writing to the output stream fails
     */
    public static void encodeDocumentToDiskFormat(Document document, OutputStream output) throws IOException {

        String encoding = document.getEncoding();

        // Charset.forName throws for an unknown or unsupported encoding name. Writes are buffered
        // in 64K chars.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output, Charset.forName(encoding)), 65536);

        if ((encoding.startsWith("UTF-16") && !encoding.equalsIgnoreCase("UTF-16")) || encoding.startsWith("UTF-32")) {
            char bom = '\uFEFF';
            bw.write(bom);
        }

        String text = document.getText();
        // Each '\n' in the text is written as this line break. All other characters, including
        // '\r', pass through unchanged.
        String lb = LineBreak.toLineBreak(document.getLinebreakCode());

        int totallen = text.length();
        int processed = 0;
        int len;
        int pos0;
        int pos1;
        String temptext;
        while (processed < totallen) {
            // Text is written in chunks of at most 4096 chars. Each '\n' is handled on its own, so
            // the chunk boundaries don't change the output.
            len = Math.min(4096, totallen - processed);
            temptext = text.subSequence(processed, processed + len).toString();

            pos0 = 0;
            while (pos0 < len) {
                pos1 = temptext.indexOf('\n', pos0);
                if (pos1 == -1) {
                    // With no newline left, the rest of the chunk is written. pos0 then becomes
                    // len + 1 and the inner loop ends.
                    pos1 = len;
                    if (pos0 != pos1) {
                        bw.write(temptext, pos0, pos1 - pos0);
                    }
                } else {
                    if (pos0 != pos1) {
                        bw.write(temptext, pos0, pos1 - pos0);
                    }
                    // The line break replaces the '\n' itself, and pos1 + 1 skips past it.
                    bw.write(lb);
                }
                pos0 = pos1 + 1;
            }

            processed += len;
        }

        // Closing flushes the buffer and also closes the caller's output stream.
        bw.close();
    }
}

/*
 * Static helpers for the networking layer: image size addresses, grayscale disabling of image
 * buttons, form validation and alerts, screen measurements, date and duration formatting, asset
 * reading and local IP lookup. The longest path is formatHtmlContent. It resizes embedded media to
 * the screen, strips scripts and turns caption shortcodes into gray text. It then calls
 * replaceBlockquotes to reduce tweet embeds to bare links and rebuilds tweet and YouTube lines as
 * embeds. Finally it joins lines with <br> and wraps the result with style.css from the assets and
 * the tweet widget script.
 */
package com.drarilio.blazeandroidlib.networking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

    /**
     * Each constant carries a width x height suffix that sizeURL inserts before a file extension.
     */
    public enum ImageSizeClass {
        LargeStory    ("1280x720"),
        MediumStory   ("768x432"),
        SmallStory    ("384x216"),
        MiniStory     ("192x108"),
        TinyStory     ("96x54"),
        RadioThumb    ("500x300");

        private final String value;

        ImageSizeClass (String value) {
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    public static String sizeURL(String baseURL, ImageSizeClass size) {
        if (baseURL == null)
            return null;

        // The extension is the text after the last dot, so "a/pic.jpg" with MediumStory gives
        // "a/pic-768x432.jpg"; dots earlier in the address do not matter.
        String[] tokens = baseURL.split("\\.");
        String ext = tokens[tokens.length - 1];
        String iconSize = size.getValue();
        String baseURLTrimmed = baseURL.substring(0, baseURL.length() - ext.length() - 1);
        return baseURLTrimmed + "-" + iconSize + "." + ext;
    }

    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton item, int iconResId) {
        if (item != null) {
            item.setEnabled(enabled);
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    Drawable originalIcon = resources.getDrawable(iconResId);
                    // A disabled button shows a gray copy of the icon; an enabled one shows the
                    // original drawable.
                    Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
                    item.setImageDrawable(icon);
                }
            }
        }
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;

        // mutate() keeps the color filter on this drawable's own state instead of state shared
        // with other drawables from the same resource. SRC_IN keeps the icon's shape and fills it
        // solid gray.
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    public static void addIfUnique(NewsItem newsItem, ArrayList<NewsItem> items) {
        // Linear scan by ID, so a duplicate ID leaves the list unchanged. The list's item IDs must
        // be non-null for equals to be called on them.
        for (NewsItem item : items) {
            if (item.ID.equals(newsItem.ID)) {
                return;
            }
        }
        items.add(newsItem);
    }

    public static boolean validateEmail(String emailString) {
        Pattern p = Pattern.compile("[A-Za-z0-9\\+._-]{2,}[@][A-Za-z0-9._-]{1,}[.][A-Za-z0-9._-]{2,}");
        Matcher m = p.matcher(emailString);
        return m.matches();
    }

    public static boolean validatePassword(String passwordString) {
        // Only the length is checked; null fails.
        return passwordString != null && passwordString.length() >= 6;
    }

    public static boolean validateDisplayName(String displayNameString) {
        // Allows letters, digits, underscore, whitespace and hyphen, at least three of them, so
        // "ab_1" passes and "ab!" fails.
        Pattern p = Pattern.compile("^[0-9a-zA-Z_\\s\\-]{3,}$");
        Matcher m = p.matcher(displayNameString);
        return m.matches();
    }

    public static void showAlert(Context context, String title, String message) {
        // A null context is ignored here, while the four-argument form hands its context straight
        // to the builder.
        if (context != null) {
            showAlert(context, title, message, null);
        }
    }

    public static void showAlert(Context context, String title, String message, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                }).show();
    }

    public static String formatHtmlContent(Activity activity, String htmlContent) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The width in dp minus 18 gives the content width, and the height follows 16:9. For
        // example, 1080 px at density 3 gives 360 - 18 = 342 wide and 192.375 high, cast to 192 in
        // the attributes.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float scale = displaymetrics.density;
        float contentWidth = displaymetrics.widthPixels / scale - 18;
        float contentHeight = contentWidth * 9 / 16;

        // The non-greedy groups rewrite every width and height attribute in the content, whatever
        // element it is on.
        htmlContent = htmlContent.replaceAll("width=\"(.*?)\"", "width=\"" + (int)contentWidth + "\"");
        htmlContent = htmlContent.replaceAll("height=\"(.*?)\"", "height=\"" + (int)contentHeight + "\"");
        // (?s) lets the match span line breaks, so multi-line scripts are removed whole.
        htmlContent = htmlContent.replaceAll("(?s)<script(.*?)</script>", "");
        // Site-relative upload paths get the absolute site host so they resolve without a base
        // address.
        htmlContent = htmlContent.replaceAll("src=\"/wp-content/", "src=\"http://www.newsportal.example/wp-content/");
        htmlContent = htmlContent.replaceAll("\\[caption(.*?)\\]", "<font size=\"2\" color=\"gray\">");
        htmlContent = htmlContent.replaceAll("\\[/caption\\]", "</font>");

        // Runs before the line split, so each tweet embed is already a bare status link that the
        // loop below can rebuild.
        htmlContent = replaceBlockquotes(htmlContent);

        // Lines are split only on CRLF, so content that uses bare newlines is treated as a single
        // line.
        String[] htmlLines = htmlContent.split("\r\n");
        for (int i = 0; i < htmlLines.length; i++) {
            String htmlLine = htmlLines[i];
            if (htmlLine.startsWith("<p dir=\"ltr\" lang=\"en\">\"<a href=\"https://twitter.com/")) {
                htmlLines[i] = "";
            }
            // Removing the opening anchor leaves the line starting with the tweet address, so the
            // next check wraps it in a fresh tweet blockquote.
            if (htmlLine.startsWith("<a href=\"https://twitter.com/")) {
                htmlLine = htmlLine.replaceAll("<a href=\"https://twitter.com/", "https://twitter.com/");
            }
            if (htmlLine.startsWith("https://twitter.com/")) {
                htmlLine = "<blockquote class=\"twitter-tweet\" data-lang=\"en\"><a href=\""+htmlLine+"\"></a></blockquote>";
                htmlLines[i] = htmlLine;
            }
            // A line is replaced only when it holds exactly one watch address. Everything after
            // "v=" becomes the embed id, and the text before the address is kept.
            if (htmlLine.contains("https://www.youtube.com/watch?v=")) {
                String[] youtubeSplit = htmlLine.split(Pattern.quote("https://www.youtube.com/watch?v="));
                if (youtubeSplit.length == 2) {
                    htmlLines[i] = youtubeSplit[0] + "<iframe style=\"border: 0; width: " + contentWidth + "px; height: " + contentHeight + "px; padding:0px; margin:0px\" allowfullscreen=\"allowfullscreen\" src=\"https://www.youtube.com/embed/"+youtubeSplit[1]+"\"/></iframe>";
                }
            }
        }

        // Joining with <br> puts a break after every line. The replacements below remove the break
        // after headings, list bounds and paragraphs. The two-break pattern runs first so
        // "</p><br><br>" collapses fully instead of leaving one break.
        htmlContent = TextUtils.join("<br>", htmlLines);
        htmlContent = htmlContent.replaceAll("</h3><br>", "</h3>");
        htmlContent = htmlContent.replaceAll("<ul><br>", "<ul>");
        htmlContent = htmlContent.replaceAll("</ul><br>", "</ul>");
        htmlContent = htmlContent.replaceAll("</p><br><br>", "</p>");
        htmlContent = htmlContent.replaceAll("</p><br>", "</p>");

        // readAssetsFile returns an empty string when the asset cannot be opened, which leaves the
        // head without styles.
        String style = readAssetsFile(activity, "style.css");
        String twitterWidgetJs = "<script id=\"twitter-wjs\" type=\"text/javascript\" async defer src=\"https://platform.twitter.com/widgets.js\"></script>";
        htmlContent = "<html><head>" + style + twitterWidgetJs + "</head>" + htmlContent + "<br><br><br><br></html>";

        return htmlContent;
    }

    public static String replaceBlockquotes(String content) {
        // Visits each tweet blockquote. After a replacement, the next search starts one past the
        // old start, which by then points into the inserted address.
        for (int blockquoteStartIndex = content.indexOf("<blockquote class=\"twitter-");
             blockquoteStartIndex >= 0;
             blockquoteStartIndex = content.indexOf("<blockquote class=\"twitter-", blockquoteStartIndex + 1))
        {
            int blockquoteEndIndex = content.indexOf("</blockquote>", blockquoteStartIndex);
            if (blockquoteEndIndex >= 0) {
                // The first "/status/" after the start must fall inside this blockquote; otherwise
                // the block is left unchanged.
                int urlEndIndex = content.indexOf("/status/", blockquoteStartIndex);
                if (urlEndIndex >= blockquoteStartIndex && urlEndIndex < blockquoteEndIndex) {
                    int urlStartIndex;
                    // Walks back to the nearest "https:" before "/status/"; if there is none, the
                    // start stays at the blockquote's first character.
                    for (urlStartIndex = urlEndIndex; urlStartIndex > blockquoteStartIndex; urlStartIndex--) {
                        if (content.substring(urlStartIndex).startsWith("https:")) {
                            break;
                        }
                    }
                    // Walks forward to the quote that closes the href, or stops at the blockquote
                    // end.
                    for (; urlEndIndex < blockquoteEndIndex; urlEndIndex++) {
                        if (content.charAt(urlEndIndex) == '"') {
                            break;
                        }
                    }
                    String url = content.substring(urlStartIndex, urlEndIndex);
                    String newContent = content.substring(0, blockquoteStartIndex);
                    newContent += url;
                    newContent += content.substring(blockquoteEndIndex + 13);
                    content = newContent;
                }
            }
        }
        return content;
    }

    public static Point getDisplaySize(Context context) {
        Point result;
        // Without a context, a fixed 640 by 800 size is returned.
        if (context == null) {
            result = new Point(640, 800);
        }
        else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            result = new Point(display.getWidth(), display.getHeight());
        }

        return result;
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Rounds rather than truncates; 16 dp at density 2 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // This size is the fallback whenever the real size cannot be read.
        display.getSize(size);

        // From API 17 on, getRealSize is called by reflection and returns the full physical size
        // including system decor; any exception falls back to the size read above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
                getRealSize.invoke(display, realSize);
                return realSize;
            }
            catch (Exception ex) {
            }
        }

        return size;
    }

    public static boolean isOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     *
     * @param context used to get Resources
     * @return boolean true if device screen diagonal is at least 6"
     */
    public static boolean isTablet(Context context) {
        boolean tablet;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give inches on each axis, and the diagonal is their
            // hypotenuse. For example, 1080 by 1920 at 440 dpi gives about 2.45 by 4.36 in, a
            // diagonal near 5.0, so not a tablet.
            float screenWidth  = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            tablet = size >= 6;
        } catch(Throwable t) {
            tablet = false;
        }
        return tablet;
    }

    /**
     * Convert milliseconds to human readable form
     *
     * @param milliSeconds
     *            Millisceonds to be converted to human readable format
     * @return time as h:mm:ss, or m:ss when under an hour
     */
    public static String formatMillis(int milliSeconds) {
        // Integer division drops leftover milliseconds; 3723500 gives 3723 s, which is 1 h, 2 min
        // and 3 s, shown as 1:02:03, while 65000 shows as 1:05.
        int seconds = milliSeconds / 1000;
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int mins = seconds / 60;
        seconds = seconds % 60;

        String timeString;
        if (hours > 0) {
            timeString = String.format("%d:%02d:%02d", hours, mins, seconds);
        }
        else {
            timeString = String.format("%d:%02d", mins, seconds);
        }

        return timeString;
    }

    /**
     * Returns the version name of the application, or null on error.
     */
    public static String getAppVersionName(Context context) {
        String versionString = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionString = info.versionName;
        }
        catch (Exception ex) {
        }

        return versionString;
    }

    public static void setRequired(EditText field) {
        // The field must already have a hint, since getHint() is read without a null check; the
        // hint turns gray and a red asterisk follows it.
        String fieldHint = field.getHint().toString();
        String required = "<font color=#999999>" + fieldHint + "</font><font color=#E82819>*</font>";
        field.setHint(Html.fromHtml(required));
    }

    public static boolean validateField(EditText editText, TextView errorView, boolean isValid) {
        boolean fieldIsValid = true;
        // Only emptiness is checked, so whitespace-only text counts as filled.
        if (editText.getText().toString().isEmpty()) {
            fieldIsValid = false;
        }
        if (errorView != null) {
            errorView.setVisibility(fieldIsValid ? View.GONE : View.VISIBLE);
        }
        // isValid lets callers chain checks, as in valid = validateField(a, ea, true); valid =
        // validateField(b, eb, valid). Once any field fails, the result stays false while every
        // error view is still updated.
        return isValid && fieldIsValid;
    }

    public static String formattedDate(Date date) {
        Calendar postDateCalendar = Calendar.getInstance();
        postDateCalendar.setTime(date);
        Calendar now = Calendar.getInstance();
        // The default form is month, day and time. "Yesterday" needs the same year and month with
        // a day number one lower, so the last day of the previous month keeps the full date.
        String dateString = DateFormat.format("MMM dd, h:mm a", postDateCalendar).toString();
        if (now.get(Calendar.YEAR) == postDateCalendar.get(Calendar.YEAR)) {
            if (now.get(Calendar.MONTH) == postDateCalendar.get(Calendar.MONTH)) {
                if (now.get(Calendar.DAY_OF_MONTH) == postDateCalendar.get(Calendar.DAY_OF_MONTH)) {
                    dateString = "Today " + DateFormat.format("h:mm a", postDateCalendar);
                }
                else if (now.get(Calendar.DAY_OF_MONTH) - postDateCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
                    dateString = "Yesterday " + DateFormat.format("h:mm a", postDateCalendar);
                }
            }
        }

        // Lowercases the markers, so "Today 7:05 PM" becomes "Today 7:05 pm".
        return dateString.replace("AM", "am").replace("PM", "pm");
    }

    /**
     * Read file in assets
     * @param context application context
     * @param name name on file
     * @return text file content
     */
    public static String readAssetsFile(Context context, String name) {
        BufferedReader reader = null;
        String content = "";
        try{
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name),"UTF-8"));
            // lines are joined without separators
            String line;
            while ((line = reader.readLine()) != null) {
                content +=  line;
            }
        } catch (IOException e) {
            // return what was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Get IP address from first non-localhost interface
     * @param useIPv4  true=return ipv4, false=return ipv6
     * @return  address or empty string
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are checked in the order the system lists them, and the
            // first match wins.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String addrString = addr.getHostAddress();
                        // A colon marks IPv6, so any address without one is treated as IPv4.
                        boolean isIPv4 = addrString.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4) return addrString;
                        } else {
                            if (!isIPv4) {
                                int delim = addrString.indexOf('%'); // drop ip6 zone suffix
                                // For example, fe80::1%wlan0 becomes FE80::1.
                                return delim < 0 ? addrString.toUpperCase() : addrString.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {} // errors yield an empty string
        return "";
    }
}

/*
 * Static helpers for an app that saves blog media. Some check or request storage permission and
 * make the download folder under public external storage. Others use jsoup to pull links, quoted
 * text or video addresses out of HTML. The rest turn a post or link URL into an api.tumblr.com
 * request address, using a consumer key from Utils.
 */
package sg.bradelio.tumbdown.network;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.Utils;

public class THelper {

    /**
     * Only the write permission is checked; the read permission is asked for too in
     * verifyStoragePermissions but not tested here.
     */
    public static boolean checkStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both storage permissions are asked for in one request, so the user sees them together.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * This request code comes back with the result in the activity's onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    public static String getArchivePath() {

        // This is a relative path built from the directory name constant, not an absolute storage
        // location; the folder is made under the external storage's public directory.
        String basePath = Environment.DIRECTORY_DOWNLOADS + File.separator + "TumbDown";

        // The result of mkdirs is not checked, so the path is returned even if the folder could
        // not be made.
        File dir = Environment.getExternalStoragePublicDirectory(basePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        LogDebug.e("SG", "Archive path : "+basePath);


        // Has no trailing separator, unlike getDownPath, so a caller adding a file name must add
        // File.separator itself.
        return basePath;
    }

    public static String getDownPath() {

        // The trailing separator lets callers append a file name straight away, for example base +
        // "a.jpg".
        String basePath = Environment.DIRECTORY_DOWNLOADS + File.separator + "TumbDown" + File.separator;

        File dir = Environment.getExternalStoragePublicDirectory(basePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        LogDebug.e("SG", "Down path : "+basePath);


        return basePath;
    }

    /**
     * Turns post HTML into a list of entries. With no links, the whole input, tags included,
     * becomes one entry's text. Otherwise each link gives an entry whose id is the link text and
     * whose thumbnail is the linked blog's avatar. The i-th blockquote's last paragraph becomes
     * the i-th entry's text, and the list is then reversed. Example: links A and B with quotes Q1
     * and Q2 give [B with Q2's text, A with Q1's text].
     */
    public static List<TextBean> getTextInfos(String text) {

        Document soup = Jsoup.parse(text);

        Elements as = soup.select("a[href]");

        List<TextBean> textBeans = new ArrayList<>();

        if (as.size() == 0) {

            TextBean bean = new TextBean();
            bean.text = text;

            textBeans.add(bean);

            return textBeans;
        }

        for (int i = 0; i < as.size(); i++) {
            Element anchor = as.get(i);
            if (anchor.tagName().equals("a")) {

                String userId = anchor.text();
                String link = anchor.attr("href");
                // Null when the href is relative or malformed, and the entry keeps that null
                // thumbnail.
                String thumbnailurl = getThumbnailUrl(link);

                TextBean bean = new TextBean();

                bean.thumbUrl = thumbnailurl;
                bean.id = userId;

                textBeans.add(bean);
            }
        }

        Elements quotes = soup.select("blockquote");

        // Quotes beyond the number of link entries have no entry to fill, so the loop stops there.
        int textLength = textBeans.size();

        for (int i = 0; i < quotes.size(); i++) {

            if (i >= textLength) {
                break;
            }

            Element quote = quotes.get(i);

            Elements paragraphs = quote.select("p");

            if (paragraphs.size() > 0) {
                // Only the last paragraph of each quote is kept; earlier paragraphs are dropped.
                Element paragraph = paragraphs.get(paragraphs.size() - 1);

                String text_added = paragraph.text();

                // Entries whose quote has no paragraph, or that have no matching quote, keep a
                // null text.
                textBeans.get(i).text = text_added;
            }
        }

        // Reversed so the first link in the HTML ends up last in the list.
        Collections.reverse(textBeans);

        return textBeans;
    }

    /**
     * Returns the src of the first iframe that has one, as written in the HTML, or null when there
     * is none.
     */
    public static String getExtraVideoUrl(String rowText) {
        Document soup = Jsoup.parse(rowText);

        Elements iframes = soup.select("iframe[src]");

        for (int i = 0; i < iframes.size(); i++) {
            Element iframe = iframes.get(i);

            if (iframe.tagName().equals("iframe")) {
                String videoUrl = iframe.attr("src");
                return videoUrl;
            }
        }
        return null;

    }

    /**
     * Returns the content of the first meta tag whose property is og:video, or null when there is
     * none. jsoup gives an empty string when the tag has no content attribute.
     */
    public static String getInstaVideoUrl(String rowText) {
        Document soup = Jsoup.parse(rowText);

        Elements videos = soup.select("meta");

        for (int i = 0; i < videos.size(); i++) {
            Element video = videos.get(i);

            String videoName = video.attr("property");

            if (videoName.equals("og:video")) {
                String videoUrl = video.attr("content");
                return videoUrl;
            }
        }


        return null;
    }

    /**
     * Same search as getInstaVideoUrl, but the property looked for is twitter:player:stream.
     */
    public static String getVineVideoUrl(String rowText) {
        Document soup = Jsoup.parse(rowText);

        Elements videos = soup.select("meta");

        for (int i = 0; i < videos.size(); i++) {
            Element video = videos.get(i);

            String videoName = video.attr("property");

            if (videoName.equals("twitter:player:stream")) {
                String videoUrl = video.attr("content");
                return videoUrl;
            }
        }


        return null;
    }

    /**
     * Returns the src of the first source element that has one, or null when there is none.
     */
    public static String getTumblrVideoUrl(String html) {

        Document soup = Jsoup.parse(html);

        Elements sources = soup.select("source[src]");

        for (int i = 0; i < sources.size(); i++) {
            Element source = sources.get(i);
            if (source.tagName().equals("source")) {
                String videoUrl = source.attr("src");
                return videoUrl;
            }
        }
        return null;
    }

    public static String getSharedApiAddress(String url) {
        URL mURL = null;
        try {
            mURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            return null;
        }

        if (mURL != null) {
            String host = mURL.getHost();

            String path = mURL.getPath();

            if (path.contains("/")) {

                String[] parts = path.split("/");

                if (parts.length > 2) {
                    // The first segment is not checked, so any two-segment path takes its second
                    // segment as the id.
                    String postId = parts[2];
                    String address = "https://api.tumblr.com/v2/blog/" + host
                            + "/posts?api_key=" + Utils.getConsumerKey()
                            + "&id=" + postId;
                    return address;
                }
            }
        }

        return null;
    }

    public static String getThumbnailUrl(String link) {
        URL mURL = null;
        try {
            mURL = new URL(link);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            return null;
        }

        if (mURL != null) {
            String host = mURL.getHost();

            if (!TextUtils.isEmpty(host)) {
                String thumbnailUrl = "https://api.tumblr.com/v2/blog/" + host + "/avatar/128";
                return thumbnailUrl;
            }
        }

        return null;
    }

    public static boolean isPossibleType(String type) {

        String photoType = "photo";

        String videoType = "video";

        // type must not be null, or toLowerCase throws a NullPointerException; the match ignores
        // letter case, so Photo and VIDEO both pass.
        String smallType = type.toLowerCase();

        if (smallType.equals(photoType) || smallType.equals(videoType)) {
            return true;
        }

        return false;
    }

    /**
     * Expects a bare blog name and adds the tumblr.com domain; the name is not encoded. Example:
     * staff gives .../blog/staff.tumblr.com/posts?api_key=....
     */
    public static String getSearchUrl(String username) {
        return "https://api.tumblr.com/v2/blog/" + username + ".tumblr.com/posts?api_key=" + Utils.getConsumerKey();
    }

    /**
     * Checks if the app has permission to write to device storage
     * <p/>
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The request is asynchronous: this method returns at once, and the answer arrives later
        // in the activity's callback with REQUEST_EXTERNAL_STORAGE.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}

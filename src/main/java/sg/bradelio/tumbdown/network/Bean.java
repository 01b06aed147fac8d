/*
 * A Serializable tree of plain public fields for a blog API reply. Meta holds a status and a
 * message. Response holds a blog and lists of posts, liked posts and blogs. Each Post can carry a
 * photo list with an original size and alternate sizes, a video with a YouTube part, and thumbnail
 * and URL strings.
 */
package sg.bradelio.tumbdown.network;

import java.io.Serializable;
import java.util.List;

public class Bean implements Serializable {

    public long rowId;
    public Meta meta;
    public Response response;

    /**
     * Every nested class here is an inner, non-static class. So each instance needs an enclosing
     * Bean, and Java serialization writes that enclosing Bean along with it.
     */
    public class Meta implements Serializable {
        public int status;
        public String msg;
    }

    /**
     * Holds four separate fields; the shown code does not fill any of them.
     */
    public class Response implements Serializable {
        public Blog blog;
        public List<Post> posts;
        public List<Post> liked_posts;
        public List<Blog> blogs;
    }

    public class Blog implements Serializable {
        public String name;
        public String title;
        public String description;
        public String url;
        public Theme theme;
    }

    public class Theme implements Serializable {
    }

    /**
     * Type is a plain string; THelper.isPossibleType treats only photo and video, in any letter
     * case, as usable.
     */
    public class Post implements Serializable {
        public String type;
        public String blog_name;
        /**
         * Post ids are held as long, so 18-digit ids keep every digit.
         */
        public long id;
        public String post_url;
        public String photoset_layout;
        public List<Photo> photos;
        public String body;
        public Video video;
        public String video_type;
        public String video_url;
        public int thumbnail_height;
        public int thumbnail_width;
        public String thumbnail_url;
        public String permalink_url;
    }

    public class Video implements Serializable {
        public Youtube youtube;
    }

    public class Youtube implements Serializable {
        public String video_id;
        public int height;
        public int width;
    }

    public class Tag implements Serializable {
    }

    /**
     * Each photo keeps its original size apart from a list of alternate sizes; both use url, width
     * and height.
     */
    public class Photo implements Serializable {
        public Original_size original_size;
        public List<Alt_size> alt_sizes;
    }

    public class Original_size implements Serializable {

        public String url;
        public int width;
        public int height;
    }

    public class Highlighted implements Serializable {
    }

    public class Reblog implements Serializable {
    }

    public class Alt_size implements Serializable {

        public String url;
        public int width;
        public int height;
    }

    public class Player implements Serializable {
        public String embed_code;
        public int width;
    }

    public class Trail implements Serializable {
        public String content;
    }
}

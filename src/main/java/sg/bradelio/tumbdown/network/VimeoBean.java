package sg.bradelio.tumbdown.network;

import java.util.List;

/**
 * The part of a Vimeo player config that holds the video file URLs: request.files.progressive.
 */
public class VimeoBean {

    /**
     * Each level stays null when the config lacks it, so a reader has to check every step down to
     * url.
     */
    public Request request;

    public class Request {
        public Files files;
    }

    public class Files {
        public List<Progressive> progressive;
    }

    public class Progressive {
        public String url;
    }
}

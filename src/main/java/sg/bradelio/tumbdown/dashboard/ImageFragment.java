package sg.bradelio.tumbdown.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.utils.ExtensionType;
import sg.bradelio.tumbdown.utils.FireKey;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * One page of ImageActivity's pager: the photo, shown from its thumbnail until the original is
 * in, and a download button handed to the activity.
 */
public class ImageFragment extends Fragment {

    private String thumbUrl;
    private String originalUrl;

    /**
     * The host activity, set in onAttach and cleared in onDetach. The download button calls it
     * while the fragment is attached.
     */
    private DownloadListener listener;

    /**
     * Implemented by the host activity. The fragment picks the method by file extension and passes
     * the URL, a label, the extension type and the origin.
     */
    public interface DownloadListener {
        void downloadJpg(String imgUrl, String description, ExtensionType extensionType, String type);

        void downloadGif(String imgUrl, String description, ExtensionType extensionType, String type);
    }

    public ImageFragment() {
    }

    /**
     * The URLs go into arguments rather than fields so that they survive when the system recreates
     * the fragment.
     */
    public static ImageFragment newInstance(String thumbUrl, String originalUrl) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("THUMB_URL", thumbUrl);
        args.putString("ORIGINAL_URL", originalUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, the exception is only logged and listener stays null.
            listener = (DownloadListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys must match the ones written in newInstance.
        thumbUrl = Utils.getSafeUrl(getArguments().getString("THUMB_URL"));
        originalUrl = Utils.getSafeUrl(getArguments().getString("ORIGINAL_URL"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        ImageView photoImage = (ImageView) view.findViewById(R.id.image_photo);
        Button downloadButton = (Button) view.findViewById(R.id.btn_download);

        // The thumbnail is shown first and replaced once the original has loaded.
        Glide.with(this).load(originalUrl).thumbnail(Glide.with(this).load(thumbUrl)).into(photoImage);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The origin "ImageActivity" is what the download is tracked under.
                if (originalUrl.toLowerCase().endsWith(".gif")) {
                    listener.downloadGif(originalUrl, "GIF", ExtensionType.GIF, FireKey.IMAGE_ACTIVITY);
                } else {
                    listener.downloadJpg(originalUrl, "Photo", ExtensionType.JPG, FireKey.IMAGE_ACTIVITY);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

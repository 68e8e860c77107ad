package com.selrovik.wdremote.localmedia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.network.ImageDownloader;
import com.selrovik.wdremote.ui.widget.ProgressDialog;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFileLoader extends AsyncTask<MediaModel, Integer, Boolean> {

    private static final String tag = "ShareFileLoader";
    private Context mContext;
    /**
     * Item type code compared with the WDMediaItem.Type_* constants; it decides both whether a
     * poster file is made and which share title string is used.
     */
    private int mType;
    private ProgressDialog progressDialog;
    private String mimeType = "image/*";
    private MediaModel mMediaModel;

    public ShareFileLoader(Context context, int type) {
        mContext = context;
        mType = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created here on the UI thread and dismissed in onPostExecute, which
        // expects it to exist.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.local_content_share));
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(MediaModel... params) {
        try {
            // An empty argument array throws here, and the catch below turns that into false.
            mMediaModel = params[0];
            if (mMediaModel == null) {
                return false;
            }

            File donwloadFile = null;
            // Other types skip the poster, so their share carries only a subject, with no stream
            // or text extras.
            if (mType == WDMediaItem.Type_Photo
                    || mType == WDMediaItem.Type_Music
                    || mType == WDMediaItem.Type_Video) {
                if (mMediaModel.getPoster() != null) {
                    donwloadFile = bitmap2File(mMediaModel.getPoster(), mMediaModel.getName());
                }
            }

            boolean isSuccessfull = shareIntent(donwloadFile);

            return isSuccessfull;
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Builds a .jpg name from the item name and asks ImageDownloader to write the bitmap into the
     * external cache dir. It returns null on a null bitmap or any failure. Examples: 'beach.png'
     * becomes 'beach.jpg' and 'track' becomes 'track.jpg'. '.cover' has its dot at index 0 and
     * becomes '.cover.jpg'. A blank name becomes the current millis plus '.jpg'.
     */
    private File bitmap2File(Bitmap bitmap, String name) {
        File downloadFileDir = mContext.getExternalCacheDir();
        File downloadFile = null;

        if (bitmap == null) {
            return downloadFile;
        }
        String iconName = null;
        if (StringUtils.isNull(name.trim())) {
            iconName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        } else {
            int idx = name.lastIndexOf(".");
            if (idx <= 0) {
                iconName = name + ".jpg";
            } else {
                String strTmp = name.substring(0, idx);
                iconName = strTmp + ".jpg";
            }
        }

        try {
            // The cache dir is created if missing; if that fails, nothing is written and null is
            // returned.
            boolean dirCreateSuccess = (downloadFileDir.exists() || downloadFileDir.mkdirs());
            if (dirCreateSuccess) {
                downloadFile = ImageDownloader.getInstace().bitmap2File(bitmap,
                        new File(downloadFileDir, iconName));
            } else {
                Log.e(tag, "creat download Dir exception");
            }
        } catch (Exception e) {
            Log.e(tag, "bitmap2 file exception ", e);
        }

        return downloadFile;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        progressDialog = null;
        Log.d(tag, "onPostExecute, result = " + result);
    }

    // create the share intent, for any applications that are sendable
    // include specific targetedShareIntents as an extra list and that will
    // be put on top of the list to choose from...
    public boolean shareIntent(File file) {
        boolean result = false;
        // This untargeted intent is used only to ask which activities handle ACTION_SEND for the
        // mime type.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType(mimeType);

        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        // With no matching activity, nothing is started and false is returned.
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo info : resInfo) {
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);

                // The stream and the file-name text are added only for an existing regular file. A
                // null or missing poster file therefore yields an intent with just the subject.
                if (file != null && file.exists()) {
                    if (file.isFile()) {
                        Uri mImageUri = Uri.fromFile(file);
                        targetedShareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                    }
                }

                targetedShareIntent.setType(mimeType);

                // Any type other than video or music gets the photo title string.
                String title = mMediaModel.getName();
                if (mType == WDMediaItem.Type_Video) {
                    title = mContext.getString(R.string.video_share_title, title);
                } else if (mType == WDMediaItem.Type_Music) {
                    title = mContext.getString(R.string.music_share_title, title);
                } else {
                    title = mContext.getString(R.string.photo_share_title, title);
                }
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                if (file != null && file.exists()) {
                    if (file.isFile()) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, file.getName());
                    }
                }
                ActivityInfo activityInfo = info.activityInfo;
                // Each copy is bound to one package, so the chooser lists that app's entry
                // directly.
                targetedShareIntent.setPackage(activityInfo.packageName);
                targetedShareIntents.add(targetedShareIntent);
            }

            try {
                // The first targeted intent becomes the chooser's base and the rest go into
                // EXTRA_INITIAL_INTENTS. With three matching apps, for example, that is one base
                // intent plus two initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                        mContext.getResources().getString(R.string.local_content_share));

                if (chooserIntent == null) {
                    return false;
                }

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                mContext.startActivity(chooserIntent);
                result = true;
            } catch (ActivityNotFoundException ex) {
                Log.d(tag, "ActivityNotFoundException and try with */* mine type for file:" + file.getAbsolutePath());
            }
        }

        return result;
    }
}

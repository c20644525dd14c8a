/*
 * Opens the system content chooser for images, optionally several, and in the activity's result
 * turns each returned URI into a new file in the cache. The caller must pass its onActivityResult
 * arguments to handleActivityResult, which ignores results with other request codes. Copying runs
 * on the calling thread, and one failed copy reports an error for the whole pick.
 */
package com.domain.imagePicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks images from the gallery. The picked images are copied into files in the app's cache (in
 * the folder named by the builder) and handed to the callbacks as MediaFiles.
 */
public class ImagePicker {

    /**
     * Request code that ties a result to openGallery; the caller's own request codes should differ
     * from it.
     */
    private static final int REQUEST_GALLERY = 7458;

    public interface Callbacks {
        void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

        void onImagePickerError(Throwable error, MediaSource source);

        void onCanceled(MediaSource source);
    }

    private final String chooserTitle;
    private final boolean copyImagesToPublicGalleryFolder;
    private final String folderName;
    private final boolean allowMultiple;

    private ImagePicker(Builder builder) {
        chooserTitle = builder.chooserTitle;
        copyImagesToPublicGalleryFolder = builder.copyImagesToPublicGalleryFolder;
        folderName = builder.folderName;
        allowMultiple = builder.allowMultiple;
    }

    public void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks the picking app for several images when allowMultiple is set; the app may still
        // return just one.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), REQUEST_GALLERY);
    }

    /**
     * Handles only the picker's own request; other results are left to the caller.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_GALLERY)
            return;
        // A cancelled pick and an OK result with no intent both count as cancelled.
        if (resultCode != Activity.RESULT_OK || data == null) {
            callbacks.onCanceled(MediaSource.GALLERY);
            return;
        }
        // Several images come as clip data, a single one as the data URI.
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++)
                uris.add(clipData.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The first IOException stops the loop; files already copied stay in the cache folder but
        // are not delivered.
        try {
            // With neither clip data nor a data URI the list is empty, and onMediaFilesPicked
            // still runs with an empty array.
            MediaFile[] files = new MediaFile[uris.size()];
            for (int i = 0; i < files.length; i++)
                files[i] = new MediaFile(copyToFile(activity, uris.get(i)));
            callbacks.onMediaFilesPicked(files, MediaSource.GALLERY);
        } catch (IOException e) {
            callbacks.onImagePickerError(e, MediaSource.GALLERY);
        }
    }

    private File copyToFile(Activity activity, Uri uri) throws IOException {
        // Each pick gets a new uniquely named file, so earlier picks are never overwritten; the
        // .jpg suffix is used whatever the image type.
        File folder = new File(activity.getCacheDir(), folderName);
        // The result of mkdirs is not checked; if the folder cannot be made, createTempFile throws
        // and the pick ends in onImagePickerError.
        folder.mkdirs();
        File file = File.createTempFile("picked", ".jpg", folder);
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot read " + uri);
        copy(in, file);
        // The public copy takes the cache file's name, and the returned MediaFile still points at
        // the cache copy.
        if (copyImagesToPublicGalleryFolder) {
            File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
            gallery.mkdirs();
            copy(new FileInputStream(file), new File(gallery, file.getName()));
        }
        return file;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both streams, also when reading or
     * writing fails.
     */
    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }

    public static class Builder {
        private String chooserTitle;
        private boolean copyImagesToPublicGalleryFolder;
        /** The gallery is the only source openGallery offers, so the type is kept for the caller's record only. */
        private ChooserType chooserType = ChooserType.CAMERA_AND_GALLERY;
        /**
         * Default subfolder name, used both under the cache and under the public Pictures folder.
         */
        private String folderName = "ImagePicker";
        private boolean allowMultiple;

        public Builder(Activity activity) {
        }

        public Builder setChooserTitle(String chooserTitle) {
            this.chooserTitle = chooserTitle;
            return this;
        }

        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) {
            this.copyImagesToPublicGalleryFolder = copy;
            return this;
        }

        public Builder setChooserType(ChooserType chooserType) {
            this.chooserType = chooserType;
            return this;
        }

        public Builder setFolderName(String folderName) {
            this.folderName = folderName;
            return this;
        }

        public Builder allowMultiple(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
            return this;
        }

        public ImagePicker build() {
            return new ImagePicker(this);
        }
    }
}

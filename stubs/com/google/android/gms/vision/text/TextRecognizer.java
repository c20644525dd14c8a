/*
 * Stand-in for Mobile Vision's on-device TextRecognizer (play-services-vision, which recognises
 * nothing without Google Play services): recognition is done by Tesseract (the system libtesseract
 * through tess4j, English data from tesseract-ocr-eng), its block, line and word boxes giving the
 * blocks, lines and elements.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    /**
     * Only English is read here, while Mobile Vision's recognizer reads Latin-script text in
     * several languages.
     */
    private static final String LANGUAGE = "eng";

    private final File tessdata;

    private TextRecognizer(File tessdata) {
        this.tessdata = tessdata;
    }

    /** False when the English data or libtesseract is missing. */
    public boolean isOperational() {
        // With no tessdata found at build time, this stays false for the object's whole life,
        // unlike Mobile Vision, whose recognizer can become operational once its native files
        // finish downloading.
        if (tessdata == null) return false;
        try {
            return TessAPI.INSTANCE != null;
        } catch (LinkageError e) {
            return false;
        }
    }

    /** The blocks found, keyed by their order on the page. */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null || !isOperational()) return blocks;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int pixel : pixels) {
            rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        }
        rgb.flip();

        TessAPI api = TessAPI.INSTANCE;
        ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
        try {
            if (api.TessBaseAPIInit3(handle, tessdata.getPath(), LANGUAGE) != 0) return blocks;
            api.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
            if (api.TessBaseAPIRecognize(handle, null) != 0) return blocks;
            ITessAPI.TessResultIterator words = api.TessBaseAPIGetIterator(handle);
            if (words == null) return blocks;
            ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(words);
            api.TessPageIteratorBegin(page);
            TextBlock block = null;
            Line line = null;
            Rect blockBox = null;
            Rect lineBox = null;
            do {
                // A new block or line starts at the first word with text after its beginning.
                if (api.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_BLOCK) == ITessAPI.TRUE) {
                    blockBox = box(api, page, TessPageIteratorLevel.RIL_BLOCK);
                }
                if (api.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_TEXTLINE) == ITessAPI.TRUE) {
                    lineBox = box(api, page, TessPageIteratorLevel.RIL_TEXTLINE);
                }
                Pointer text = api.TessResultIteratorGetUTF8Text(words, TessPageIteratorLevel.RIL_WORD);
                if (text == null) continue;
                String word = text.getString(0, StandardCharsets.UTF_8.name()).trim();
                api.TessDeleteText(text);
                if (word.isEmpty()) continue;
                if (blockBox != null) {
                    block = new TextBlock(blockBox);
                    blocks.append(blocks.size(), block);
                    blockBox = null;
                }
                if (lineBox != null) {
                    line = new Line(lineBox);
                    block.lines.add(line);
                    lineBox = null;
                }
                line.elements.add(new Element(word, box(api, page, TessPageIteratorLevel.RIL_WORD)));
            } while (api.TessPageIteratorNext(page, TessPageIteratorLevel.RIL_WORD) == ITessAPI.TRUE);
            api.TessResultIteratorDelete(words);
        } finally {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
        }
        return blocks;
    }

    /** Nothing to free: each detect ends its own Tesseract handle. */
    public void release() {
    }

    private static Rect box(TessAPI api, ITessAPI.TessPageIterator page, int level) {
        IntBuffer left = IntBuffer.allocate(1);
        IntBuffer top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1);
        IntBuffer bottom = IntBuffer.allocate(1);
        api.TessPageIteratorBoundingBox(page, level, left, top, right, bottom);
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }

    public static class Builder {
        /**
         * The context is ignored here, unlike Mobile Vision's builder, which uses it to set up the
         * recognizer.
         */
        public Builder(Context context) {
        }

        /** Reads the tessdata folder from TESSDATA_PREFIX, else from Debian's tesseract-ocr. */
        public TextRecognizer build() {
            File[] candidates = new File("/usr/share/tesseract-ocr").listFiles();
            String prefix = System.getenv("TESSDATA_PREFIX");
            if (prefix != null) candidates = new File[] {new File(prefix)};
            if (candidates != null) {
                for (File candidate : candidates) {
                    File dir = candidate.getName().equals("tessdata") ? candidate : new File(candidate, "tessdata");
                    if (new File(dir, LANGUAGE + ".traineddata").isFile()) return new TextRecognizer(dir);
                }
            }
            return new TextRecognizer(null);
        }
    }
}

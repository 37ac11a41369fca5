// Stand-in for ML Kit's BarcodeScanner (see README): reads every barcode in the photo with ZXing,
// off the main thread; a failure fails the Task, a photo without barcodes gives an empty list.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(executor, () -> {
            BufferedImage img = image.getImage();
            int w = img.getWidth();
            int h = img.getHeight();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w))));
            List<Barcode> barcodes = new ArrayList<>();
            try {
                for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
                        .decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                    // Only each barcode's text is kept here; ML Kit's Barcode also reports format,
                    // bounding box and more, which this stub has no field for.
                    barcodes.add(new Barcode(r.getText()));
                }
            } catch (NotFoundException none) {
                // no barcode in the photo
            }
            return barcodes;
        });
    }

    public void close() {
        executor.shutdown();
    }
}

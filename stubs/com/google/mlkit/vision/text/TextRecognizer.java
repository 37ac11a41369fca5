// Stand-in for ML Kit's TextRecognizer (see README): recognises the text of the photo with the
// `tesseract` command (Debian's tesseract-ocr, tesseract-ocr-eng), off the main thread; a failure fails the Task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class TextRecognizer {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> {
            File png = File.createTempFile("ocr", ".png");
            try {
                ImageIO.write(image.getImage(), "png", png);
                Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("tesseract failed with exit code " + p.exitValue());
                return new Text(text.trim());
            } finally {
                png.delete();
            }
        });
    }

    public void close() {
        executor.shutdown();
    }
}

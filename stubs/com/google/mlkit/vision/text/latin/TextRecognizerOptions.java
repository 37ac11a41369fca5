// Stand-in for ML Kit's TextRecognizerOptions (see README): Latin script, the only one Tesseract is given.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}

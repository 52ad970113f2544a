/*
 * Maps the barcode type strings used in JSON onto ZXing barcode formats and writer classes.
 * Jackson calls forValue to parse a value: the input is lowercased and looked up in a static map,
 * and unknown strings fall back to QR code. toValue does the reverse by scanning the same map for
 * the entry that points at this constant. getWriterInstance creates a new ZXing writer by
 * reflection on each call.
 */
package sk.quavania.android.purchase.entities.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum TicketBarcodeType {
    empty(BarcodeFormat.QR_CODE, com.google.zxing.qrcode.QRCodeWriter.class),
    code_qr(BarcodeFormat.QR_CODE, com.google.zxing.qrcode.QRCodeWriter.class),
    code_code39(BarcodeFormat.CODE_39, com.google.zxing.oned.Code39Writer.class),
    code_2z5(BarcodeFormat.ITF, com.google.zxing.oned.ITFWriter.class),
    code_ean13(BarcodeFormat.EAN_13, com.google.zxing.oned.EAN13Writer.class),
    code_code128b(BarcodeFormat.CODE_128, com.google.zxing.oned.Code128Writer.class);

    private static Map<String, TicketBarcodeType> namesMap = new HashMap<String, TicketBarcodeType>();

    static {
        namesMap.put("", empty);
        // Keys are stored in lowercase because forValue lowercases its input. For example, "Code
        // 128 B" matches the "code 128 b" key and gives code_code128b.
        namesMap.put("qrcode", code_qr);
        namesMap.put("code 39", code_code39);
        namesMap.put("2z5", code_2z5);
        namesMap.put("ean13", code_ean13);
        namesMap.put("code 128 b", code_code128b);
    }

    // Unknown values fall back to QR code
    @JsonCreator
    public static TicketBarcodeType forValue(String value) {
        // The value must not be null, because toLowerCase is called on it directly.
        TicketBarcodeType ticketBarcodeType = namesMap.get(value.toLowerCase());
        if (ticketBarcodeType == null) {
            ticketBarcodeType = code_qr;
        }
        return ticketBarcodeType;
    }

    @JsonValue
    public String toValue() {

        // Returns the map key whose value is this constant. Each of the six constants has exactly
        // one key in the map, so the result is unambiguous.
        for (Map.Entry<String, TicketBarcodeType> entry : namesMap.entrySet()) {
            if (entry.getValue() == this) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * barcodeFormat and clazz are paired per constant. empty and code_qr share the same QR format
     * and writer.
     */
    private BarcodeFormat barcodeFormat;
    private Class<? extends Writer> clazz;

    TicketBarcodeType(BarcodeFormat barcodeFormat, Class<? extends Writer> clazz) {
        this.barcodeFormat = barcodeFormat;
        this.clazz = clazz;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    /**
     * Each call builds a new writer through its no-argument constructor. If reflection fails, the
     * stack trace is printed and null is returned, so callers must handle null.
     */
    public Writer getWriterInstance() {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

}

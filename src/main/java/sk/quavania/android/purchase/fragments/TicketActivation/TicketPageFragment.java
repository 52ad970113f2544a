/*
 * Renders one ticket seat as a barcode page. onCreateView inflates the layout, keeps its image and
 * text views, and calls refresh. refresh reads the seat and barcode type from the arguments and
 * hands the seat's code to drawBarcode. drawBarcode asks the type for a ZXing writer, encodes the
 * code into a bit matrix sized from the screen, and copies that matrix into a black-and-white
 * bitmap. The two view fields are the only state the methods share: they are set on view creation
 * and cleared in onDestroyView, so refresh draws only while a view exists.
 */
package sk.quavania.android.purchase.fragments.TicketActivation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Fragment;
import sk.quavania.android.purchase.entities.simple.TicketBarcodeType;
import sk.quavania.android.purchase.entities.simple.TicketSeat;
import sk.quavania.library.ui.widget.ImageView;
import sk.quavania.library.ui.widget.TextView;

/**
 * One ticket at the entrance: the seat's barcode drawn in its type, with the code's text under it.
 * Arguments: "seat" (TicketSeat) and "barcodeType" (TicketBarcodeType ordinal).
 */
public class TicketPageFragment extends Fragment {

    /**
     * refresh reads the seat as a Parcelable under this key and the type as an int ordinal under
     * the next one. Whoever fills the arguments must use these exact keys and value kinds.
     */
    private static final String KEY_SEAT = "seat";
    private static final String KEY_BARCODE_TYPE = "barcodeType";
    /**
     * Height of a one-dimensional code as a part of its width.
     */
    private static final float LINEAR_CODE_HEIGHT_RATIO = 0.4f;

    /**
     * refresh treats a null barcodeImage as having no view and returns before touching either
     * field.
     */
    private ImageView barcodeImage;
    private TextView barcodeText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticket_page_fragment, container, false);
        barcodeImage = (ImageView) view.findViewById(R.id.ticket_page_barcode);
        barcodeText = (TextView) view.findViewById(R.id.ticket_page_barcode_text);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both references makes a later refresh call return early instead of writing into
        // widgets of a destroyed layout.
        barcodeImage = null;
        barcodeText = null;
    }

    /**
     * Draws the barcode again; does nothing while the fragment has no view.
     */
    public void refresh() {
        // Both a missing view and missing arguments end here with nothing drawn.
        if (barcodeImage == null || getArguments() == null) {
            return;
        }
        TicketSeat seat = getArguments().getParcelable(KEY_SEAT);
        // The stored int is an ordinal, so reordering TicketBarcodeType's constants changes which
        // type a saved value maps to. A missing key reads as 0, the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        TicketBarcodeType barcodeType = TicketBarcodeType.values()[getArguments().getInt(KEY_BARCODE_TYPE)];
        // A null seat yields a null code, which is shown as the text and for which drawBarcode
        // returns null.
        String code = seat == null ? null : seat.getBarcode();
        barcodeText.setText(code);
        barcodeImage.setImageBitmap(drawBarcode(code, barcodeType));
    }

    /**
     * A QR code is drawn square, the other (one-dimensional) codes wide, both as wide as the
     * shorter side of the screen, black on white.
     *
     * @return null when the code is empty or can't be written in the type (e.g. an EAN-13 code that
     * isn't 12 or 13 digits)
     */
    @Nullable
    private Bitmap drawBarcode(@Nullable String code, TicketBarcodeType barcodeType) {
        Writer writer = barcodeType.getWriterInstance();
        if (code == null || code.isEmpty() || writer == null) {
            return null;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Taking the shorter side keeps the size the same in portrait and landscape; a 1080×1920
        // screen gives 1080.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = barcodeType.getBarcodeFormat() == BarcodeFormat.QR_CODE ? width : (int) (width * LINEAR_CODE_HEIGHT_RATIO);
        BitMatrix matrix;
        try {
            // The bitmap below takes its size from the returned matrix, not from the requested
            // width and height.
            matrix = writer.encode(code, barcodeType.getBarcodeFormat(), width, height);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Row-major layout: pixel (x, y) lands at y × matrixWidth + x, which matches
                // setPixels with a stride of matrixWidth.
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}

/*
 * Stand-in for BGAQRCode's ZXingView (cn.bingoogolapple.qrcode.zxing): decodes the camera frames
 * with ZXing (core, served), trying the frame as it comes and turned upright (the preview of a
 * portrait screen is rotated).
 */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {
    private MultiFormatReader mMultiFormatReader;

    public ZXingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ZXingView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void setupReader() {
        mMultiFormatReader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (mBarcodeType == BarcodeType.CUSTOM && mHintMap != null) {
            hints.putAll(mHintMap);
        } else {
            List<BarcodeFormat> formats = new ArrayList<>();
            switch (mBarcodeType == null ? BarcodeType.HIGH_FREQUENCY : mBarcodeType) {
                case ONLY_QR_CODE:
                    formats.add(BarcodeFormat.QR_CODE);
                    break;
                case ONLY_CODE_128:
                    formats.add(BarcodeFormat.CODE_128);
                    break;
                case ONLY_EAN_13:
                    formats.add(BarcodeFormat.EAN_13);
                    break;
                case TWO_DIMENSION:
                    formats.add(BarcodeFormat.QR_CODE);
                    formats.add(BarcodeFormat.DATA_MATRIX);
                    formats.add(BarcodeFormat.PDF_417);
                    formats.add(BarcodeFormat.AZTEC);
                    break;
                case ONE_DIMENSION:
                    formats.add(BarcodeFormat.CODE_128);
                    formats.add(BarcodeFormat.EAN_13);
                    formats.add(BarcodeFormat.UPC_A);
                    formats.add(BarcodeFormat.CODE_39);
                    break;
                default:
                    formats.add(BarcodeFormat.QR_CODE);
                    formats.add(BarcodeFormat.CODE_128);
                    formats.add(BarcodeFormat.EAN_13);
                    formats.add(BarcodeFormat.UPC_A);
                    break;
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        }
        mMultiFormatReader.setHints(hints);
    }

    @Override
    protected String processData(byte[] data, int width, int height, boolean isRetry) {
        String result = decode(data, width, height);
        if (result == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            result = decode(rotated, height, width);
        }
        return result;
    }

    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source;
        try {
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        } catch (Exception e) {
            return null;
        }
        Result result = null;
        try {
            result = mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception ignored) {
        } finally {
            mMultiFormatReader.reset();
        }
        if (result == null) {
            try {
                result = mMultiFormatReader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (Exception ignored) {
            } finally {
                mMultiFormatReader.reset();
            }
        }
        return result == null ? null : result.getText();
    }
}

/*
 * Turns YUV frames into ARGB_8888 bitmaps with RenderScript's YUV-to-RGB intrinsic. I420 input is
 * first reordered into NV21 and then goes through the same path as NV21 input. The input and
 * output allocations are kept in fields and reused while the frame size stays the same, so one
 * instance carries state between calls.
 */
package com.galravo.rtc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class NV21ToBitmap {

    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    private Type.Builder yuvType, rgbaType;
    private Allocation in, out;
    private int width, height;

    public NV21ToBitmap(Context context) {
        rs = RenderScript.create(context);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs,
                Element.U8_4(rs));
    }

    //I420转换为NV21
    private byte[] I420ToNV21(byte[] i420src, int width, int height) {
        // NV21 holds the full Y plane plus interleaved chroma at quarter resolution, e.g. 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int wh = width * height;
        int q = wh / 4;
        // In I420 the U plane starts at wh and the V plane at wh * 5 / 4, each wh / 4 bytes long.
        int offset2 = wh * 5 / 4;
        System.arraycopy(i420src, 0, nv21, 0, wh);
        // Each pass writes one V,U pair after the Y plane, the order NV21 expects.
        for (int i = 0; i < q; i++) {
            nv21[wh + i * 2] = i420src[offset2 + i];            // Cr (V)
            nv21[wh + i * 2 + 1] = i420src[wh + i];             // Cb (U)
        }
        return nv21;
    }

    public Bitmap i420ToBitmap(byte[] data, int width, int height) {
        byte[] nv21 = I420ToNV21(data, width, height);
        return nv21ToBitmap(nv21, width, height);
    }

    public Bitmap nv21ToBitmap(byte[] data, int w, int h) {
        // Rebuilt on the first call or when the size changes; the input allocation is sized from
        // this call's array length.
        if (yuvType == null || width != w || height != h) {
            width = w;
            height = h;
            //初始化相关变量
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
            in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        }
        in.copyFrom(data);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        // A new bitmap is created for every frame and handed to the caller.
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyTo(bmpout);
        return bmpout;
    }
}

// Stand-in for the BJCA AnySign e-signature SDK (its signing pad): records the strokes written on it as "x,y,pressure,time" lines and draws
// them; gives the signature as an image.
package cn.org.bjca.anysign.android.api.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import cn.org.bjca.anysign.core.SignatureShowObj;

import java.util.ArrayList;
import java.util.List;

public class SignatureInputView extends View {
    private final List<List<float[]>> strokes = new ArrayList<>();
    private final StringBuilder track = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int penColor;
    private final boolean recording;
    private final int defaultWidth, defaultHeight;
    private long startTime;

    public SignatureInputView(Context context, int penColor, int penSize, boolean recording, int widthPx, int heightPx) {
        super(context);
        this.penColor = penColor;
        this.recording = recording;
        defaultWidth = Math.max(1, widthPx);
        defaultHeight = Math.max(1, heightPx);
        paint.setColor(penColor);
        paint.setStrokeWidth(Math.max(1, penSize));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            strokes.add(new ArrayList<>());
            if (startTime == 0) {
                startTime = event.getEventTime();
            }
        } else if (strokes.isEmpty()) {
            return true;
        }
        float[] point = {event.getX(), event.getY()};
        strokes.get(strokes.size() - 1).add(point);
        track.append((int) point[0]).append(',').append((int) point[1]).append(',')
                .append(Math.round(event.getPressure() * 1024)).append(',').append(event.getEventTime() - startTime).append('\n');
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas, 1f);
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    public void clear() {
        strokes.clear();
        track.setLength(0);
        startTime = 0;
        invalidate();
    }

    /** What the pad shows: colour, the track written, recording on. */
    public SignatureShowObj getmToShow_sign() {
        SignatureShowObj show = new SignatureShowObj();
        show.penColor = penColor;
        show.pointStrackString = track.toString();
        show.enableSignatureRecording = recording;
        return show;
    }

    /** The signature on a transparent image of the pad's size times scale. */
    public Bitmap scaleSignature(float scale) {
        int width = getWidth() > 0 ? getWidth() : defaultWidth, height = getHeight() > 0 ? getHeight() : defaultHeight;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        drawStrokes(new Canvas(bitmap), scale);
        return bitmap;
    }

    private void drawStrokes(Canvas canvas, float scale) {
        for (List<float[]> stroke : strokes) {
            Path path = new Path();
            for (int i = 0; i < stroke.size(); i++) {
                float x = stroke.get(i)[0] * scale, y = stroke.get(i)[1] * scale;
                if (i == 0) {
                    path.moveTo(x, y);
                    path.lineTo(x + 0.1f, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}

// Stands in for androidx.camera.view.PreviewView (CameraX, not on Maven Central): a FrameLayout that shows the
// latest preview frame scaled to fill it and centred (FILL_CENTER, PreviewView's default).
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private volatile Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Preview.SurfaceProvider surfaceProvider = uprightFrame -> {
        frame = uprightFrame;
        postInvalidate();
    };

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** What the view shows, at the view's size (the frame itself before layout); null before the first frame. */
    public Bitmap getBitmap() {
        Bitmap f = frame;
        if (f == null) return null;
        if (getWidth() == 0 || getHeight() == 0) return f.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap out = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(out), f);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap f = frame;
        if (f != null) drawFrame(canvas, f);
    }

    private void drawFrame(Canvas canvas, Bitmap f) {
        float scale = Math.max(getWidth() / (float) f.getWidth(), getHeight() / (float) f.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((getWidth() - f.getWidth() * scale) / 2f, (getHeight() - f.getHeight() * scale) / 2f);
        canvas.drawBitmap(f, m, paint);
    }
}
